package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.Transition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

/**
 * Handles a primary timeout tick: clears press logs only when resetFlag is set, then zeroes
 * triggerTime and restores idle handling.
 */
class TriggerTimeoutCollector<T>(
    val manager: VolumeManager,
    val transition: Transition,
    val secondaryTransition: Transition,
    val scope: CoroutineScope,
    val resetFlag: Boolean
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        (value as Number).toInt()
        // Cancelling the caller's scope stops further ticks, so this timeout acts once.
        scope.cancel()
        if (resetFlag) {
            transition.volPressLogs.clear()
        }
        transition.triggerTime = 0
        Timber.d("Resetting volPresslogs by timeout r=$resetFlag")
        manager.behavior.become {
            manager.noActiveTransition(this, transition, secondaryTransition)
        }
    }
}
