/*
 * Same delegation as FinishingMuteAction: invoke passes the actor Context, stored time and
 * transition to manager.muteInProgress.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context

import com.dradario.relaxoplayer.models.Transition

class FinishingMuteFallback(
    private val manager: VolumeManager,
    private val timeMillis: Long,
    private val transition: Transition
) {
    suspend fun invoke(context: Context) {
        manager.muteInProgress(context, timeMillis, transition)
    }
}
