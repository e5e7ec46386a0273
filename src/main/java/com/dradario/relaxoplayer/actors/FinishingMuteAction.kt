/*
 * Binds the manager, time and transition now, so that invoke can later pass an actor Context on to
 * manager.muteInProgress.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context

import com.dradario.relaxoplayer.models.Transition

class FinishingMuteAction(
    private val manager: VolumeManager,
    private val timeMillis: Long,
    private val transition: Transition
) {
    suspend fun invoke(context: Context) {
        manager.muteInProgress(context, timeMillis, transition)
    }
}
