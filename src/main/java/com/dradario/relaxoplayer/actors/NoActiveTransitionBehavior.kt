package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Transition

/**
 * Idle behavior installed after a finality timer fires. It holds the new transition and the one
 * that just ended.
 */
internal class NoActiveTransitionBehavior(
    private val manager: TransitionManager,
    private val transition: Transition,
    private val previousTransition: Transition
) {
    // Every incoming message is handed to the manager's idle state.
    @JvmName("invoke")
    suspend operator fun Context.invoke() {
        manager.noActiveTransition(this, transition, previousTransition)
    }
}
