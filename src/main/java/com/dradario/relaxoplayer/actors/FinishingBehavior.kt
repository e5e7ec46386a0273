package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Transition

/**
 * Behavior installed when the main timer elapses. delayMillis receives the job's timeoutMillis.
 */
internal class FinishingBehavior(
    private val manager: TransitionManager,
    private val delayMillis: Long,
    private val transition: Transition
) {
    // Every incoming message is handed to the manager's finishing state.
    @JvmName("invoke")
    suspend operator fun Context.invoke() {
        manager.finishing(this, delayMillis, transition)
    }
}
