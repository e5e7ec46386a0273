/*
 * Carries the mutable state of one transition, with its phase kept in state as Any, so any object
 * type-checks there. Fields are vars or mutable lists that callers change in place.
 */
package com.dradario.relaxoplayer.models

class Transition(
    var state: Any = NotStarted,
    val transitionlogs: MutableList<String> = mutableListOf(),
    var records: MutableList<TransitionRecordRow> = mutableListOf(),
    var streamAge: Long = 0,
    var transitionAge: Long = 0,
    var paused: Boolean = false,
    var pausedAge: Long = 0,
    var startTime: Long = 0,
    var endTime: Long = 0,
    var primaryRoomName: String = "",
    val volPressLogs: MutableList<VolumePress> = mutableListOf(),
    val volPressSecondaryLogs: MutableList<VolumePress> = mutableListOf(),
    var timerLength: Long = 145000,
    var operatingMode: VolumeOperatingMode = VolumeOperatingMode.DEFAULTOPTIN
) {
    /**
     * These three sit outside the constructor, so each new Transition starts them at zero or
     * false.
     */
    var triggerTime: Long = 0
    var secondaryTriggerTime: Long = 0
    var manualTrigger: Boolean = false
    // Matches the initial state against the known phases; no action is taken.
    init {state.also{when(it) {NotStarted, TransitionInProgress, Finishing, Finished -> {}}}}
}
