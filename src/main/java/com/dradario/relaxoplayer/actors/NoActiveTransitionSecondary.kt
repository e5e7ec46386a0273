package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Transition

// Behavior that hands the next message back to noActiveTransition with both transitions
internal class NoActiveTransitionSecondary(
    private val manager: VolumeManager,
    private val transition: Transition,
    private val otherTransition: Transition
) {
    /**
     * The message is not forwarded; noActiveTransition gets only the context and both transitions.
     */
    suspend operator fun invoke(context: Context, message: Any) {
        manager.noActiveTransition(context, transition, otherTransition)
    }

}
