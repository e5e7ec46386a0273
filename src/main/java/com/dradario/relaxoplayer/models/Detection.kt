/*
 * Holds the mutable progress of one detection: a state marker, two room names, an index,
 * timestamps, a retry count and a done flag.
 */
package com.dradario.relaxoplayer.models

/**
 * State is typed Any so any marker object fits, and it defaults to NotStarted; -1 in index and the
 * times means unset.
 */
class Detection
(var state: Any = NotStarted,
 var primaryRoomName: String = "",
 var secondaryRoomName: String = "",
 val visOperatingMode: VisualOperatingMode = VisualOperatingMode.DEFAULTALWAYS,
 var index: Int = -1,
 var lastTime: Long = -1,
 var lastAlert: Long = -1,
 var lastDetection: Long = -1) {
    var startTime: Long = 0

    var done: Boolean = false

    var retries : Int = 0

    init {
        // Recognised detection states need no extra setup here
        when (state) {
            Unknown,
            SuspectedKnown,
            Scanning,
            LockedOn,
            Known,
            WellConfirmed,
            CloudConfirmed -> {
            }
        }
    }

    // Puts lastTime back to -1, its value when not passed in.
    fun resetLastTime() {
        this.lastTime = -1
    }

    // Only sets done to true; nothing in this class clears it again.
    fun markDone() {
        this.done = true
    }
}
