/*
 * Holds two mutable lists, entries and waypoints, which start empty in init, and defines two
 * nested types with hand-written equality. MovementActual is keyed by url and start only.
 * MovementEntry compares all nine of its fields. Both types can serve as keys in hashed
 * collections as long as the fields their hashes use stay unchanged.
 */
package com.dradario.relaxoplayer.models

import java.util.ArrayList

class Movement(o: Any? = null) {
    /**
     * The reference is fixed, but callers may add to or remove from the list.
     */
    val entries: MutableList<MovementEntry>

    /**
     * Unlike entries, this is a var, so the whole list may be swapped for another.
     */
    var waypoints: MutableList<WaypointProgramme>

    /**
     * Two instances are equal when url and start match, consistent with hashCode.
     */
    class MovementActual(val url: String, val start: Long) {

        override fun toString(): String {
            return "MovementActual(url=$url, start=$start)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MovementActual) return false

            if (url != other.url) return false
            if (start != other.start) return false

            return true
        }

        // Example: url "a" and start 5 give 31 * 97 + 5 = 3012, since "a".hashCode() is 97 and
        // 5L.hashCode() is 5.
        override fun hashCode(): Int {
            var result = url.hashCode()
            result = 31 * result + start.hashCode()
            return result
        }

    }

    /**
     * Equality uses all nine fields, including mutable originalIndexInTimerArray and id; changing
     * either while stored in a hashed set breaks lookup.
     */
    class MovementEntry
    (
            var originalIndexInTimerArray: Int,
            var id: String?,
            val url: String,
            val programmeDisplay: String?,
            val programmeName: String?,
            val ProgrammeDesc: String?,
            val whence: Float,
            val isThird: Boolean?,
            val start: Long)
    {

        override fun toString(): String {
            return "MovementEntry(originalIndexInTimerArray=$originalIndexInTimerArray, id=$id, url=$url, programmeDisplay=$programmeDisplay, programmeName=$programmeName, ProgrammeDesc=$ProgrammeDesc, whence=$whence, isThird=$isThird, start=$start)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MovementEntry) return false

            if (originalIndexInTimerArray != other.originalIndexInTimerArray) return false
            if (id != other.id) return false
            if (url != other.url) return false
            if (programmeDisplay != other.programmeDisplay) return false
            if (programmeName != other.programmeName) return false
            if (ProgrammeDesc != other.ProgrammeDesc) return false
            // Float compareTo counts NaN as equal to NaN and tells 0.0f from -0.0f. This matches
            // whence.hashCode(), so equal entries always hash alike.
            if (whence.compareTo(other.whence) != 0) return false
            if (isThird != other.isThird) return false
            if (start != other.start) return false

            return true
        }

        override fun hashCode(): Int {
            var result = originalIndexInTimerArray.hashCode()
            // A null field adds 0, so a null id mixes the same way as an id whose hash is 0.
            result = 31 * result + (id?.hashCode() ?: 0)
            result = 31 * result + url.hashCode()
            result = 31 * result + (programmeDisplay?.hashCode() ?: 0)
            result = 31 * result + (programmeName?.hashCode() ?: 0)
            result = 31 * result + (ProgrammeDesc?.hashCode() ?: 0)
            result = 31 * result + whence.hashCode()
            result = 31 * result + (isThird?.hashCode() ?: 0)
            result = 31 * result + start.hashCode()
            return result
        }

    }

    /**
     * Both lists are created here because the properties have no initialisers of their own.
     */
    init {
        entries = ArrayList()
        waypoints = ArrayList()
    }
}
