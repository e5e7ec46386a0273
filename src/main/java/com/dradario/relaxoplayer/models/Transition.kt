package com.dradario.relaxoplayer.models

/**
 * state is typed Any, so any object can be stored. The init match lists four phases but has no
 * else branch, so it rejects nothing.
 */
class Transition(
    var state: Any = NotStarted,
    val transitionlogs: MutableList<String> = mutableListOf(),
    var transitionRecord: MutableList<TransitionRecordRow> = mutableListOf(),
    var streamAge: Long = 0,
    var transitionAge: Long = 0,
    var paused: Boolean = false,
    var pausedAge: Long = 0,
    var inProgressTime: Long = 0,
    var finishedTime: Long = 0,
    var primaryRoomName: String = "",
    val volPresslogs: MutableList<VolumePress> = mutableListOf(),
    val volPressSecondarylogs: MutableList<VolumePress> = mutableListOf(),
    var volumeTimeout: Long = 145000,
    var VolOperation: VolumeOperatingMode = VolumeOperatingMode.DEFAULTOPTIN
) {
    // Matches the initial state against the known phases; no action is taken.
    init {state.also{when(it) {NotStarted, TransitionInProgress, Finishing, Finished -> {}}}}
}
