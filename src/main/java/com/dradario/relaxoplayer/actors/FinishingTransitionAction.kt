/*
 * Binds two transitions so that invoke can forward them, with an actor Context, to
 * manager.noActiveTransition as from and to.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context

import com.dradario.relaxoplayer.models.Transition

class FinishingTransitionAction(
    private val manager: VolumeManager,
    private val fromTransition: Transition,
    private val toTransition: Transition
) {
    suspend fun invoke(context: Context) {
        manager.noActiveTransition(context, fromTransition, toTransition)
    }
}
