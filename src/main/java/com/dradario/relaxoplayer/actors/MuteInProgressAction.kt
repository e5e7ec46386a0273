/*
 * Forwards to manager.noActiveTransition, passing the one stored transition as both the from and
 * the to argument.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context

import com.dradario.relaxoplayer.models.Transition

class MuteInProgressAction(
    private val manager: VolumeManager,
    private val transition: Transition
) {
    suspend fun invoke(context: Context) {
        manager.noActiveTransition(context, transition, transition)
    }
}
