/*
 * Binds the manager, time and transition so that invoke can call manager.finishing with the actor
 * Context it receives.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context

import com.dradario.relaxoplayer.models.Transition

class MuteFinishingAction(
    private val manager: VolumeManager,
    private val timeMillis: Long,
    private val transition: Transition
) {
    suspend fun invoke(context: Context) {
        manager.finishing(context, timeMillis, transition)
    }
}
