package com.dradario.relaxoplayer.models

import java.util.ArrayList

/**
 * Both lists start empty and mutable and are filled after construction.
 */
class Movement(o: Any? = null) {
    val entries: MutableList<MovementEntry>

    var waypoints: MutableList<WaypointProgramme>

    /**
     * Two instances are equal when Url and start match, consistent with hashCode.
     */
    class MovementActual(val Url: String, val start: Long) {

        override fun toString(): String {
            return "MovementActual(Url=$Url, start=$start)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MovementActual) return false

            if (Url != other.Url) return false
            if (start != other.start) return false

            return true
        }

        override fun hashCode(): Int {
            var result = Url.hashCode()
            // Combines as 31 * previous + next; hashes 5 and 7 give 162.
            result = 31 * result + start.hashCode()
            return result
        }

    }

    /**
     * Equality uses all nine fields, including mutable originalIndexInTimerArray and ID; changing
     * either while stored in a hashed set breaks lookup.
     */
    class MovementEntry
    (
            var originalIndexInTimerArray: Int,
            var ID: String?,
            val Url: String,
            val ProgrammeDisplay: String?,
            val ProgrammeName: String?,
            val ProgrammeDesc: String?,
            val whence: Float,
            val isThird: Boolean?,
            val start: Long)
    {

        override fun toString(): String {
            return "MovementEntry(originalIndexInTimerArray=$originalIndexInTimerArray, ID=$ID, Url=$Url, ProgrammeDisplay=$ProgrammeDisplay, ProgrammeName=$ProgrammeName, ProgrammeDesc=$ProgrammeDesc, whence=$whence, isThird=$isThird, start=$start)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MovementEntry) return false

            if (originalIndexInTimerArray != other.originalIndexInTimerArray) return false
            if (ID != other.ID) return false
            if (Url != other.Url) return false
            if (ProgrammeDisplay != other.ProgrammeDisplay) return false
            if (ProgrammeName != other.ProgrammeName) return false
            if (ProgrammeDesc != other.ProgrammeDesc) return false
            // Float comparison counts NaN equal to NaN and 0.0 unequal to -0.0, matching
            // Float.hashCode.
            if (whence.compareTo(other.whence) != 0) return false
            if (isThird != other.isThird) return false
            if (start != other.start) return false

            return true
        }

        override fun hashCode(): Int {
            var result = originalIndexInTimerArray.hashCode()
            // A null field contributes 0 to the hash.
            result = 31 * result + (ID?.hashCode() ?: 0)
            result = 31 * result + Url.hashCode()
            result = 31 * result + (ProgrammeDisplay?.hashCode() ?: 0)
            result = 31 * result + (ProgrammeName?.hashCode() ?: 0)
            result = 31 * result + (ProgrammeDesc?.hashCode() ?: 0)
            result = 31 * result + whence.hashCode()
            result = 31 * result + (isThird?.hashCode() ?: 0)
            result = 31 * result + start.hashCode()
            return result
        }

    }

    init {
        entries = ArrayList()
        waypoints = ArrayList()
    }
}
