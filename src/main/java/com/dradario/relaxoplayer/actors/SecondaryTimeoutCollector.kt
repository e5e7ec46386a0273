package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.Transition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

/**
 * Handles a secondary timeout tick: clears secondary press logs only when resetFlag is set, then
 * zeroes secondaryTriggerTime and restores idle handling.
 */
class SecondaryTimeoutCollector<T>(
    val manager: VolumeManager,
    val transition: Transition,
    val secondaryTransition: Transition,
    val scope: CoroutineScope,
    val resetFlag: Boolean
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        (value as Number).toInt()
        if (resetFlag) {
            transition.volPressSecondaryLogs.clear()
        }
        transition.secondaryTriggerTime = 0
        Timber.d("Resetting volPressSecondarylogs by timeout r=$resetFlag")
        manager.behavior.become {
            manager.noActiveTransition(this, transition, secondaryTransition)
        }
        // Cancelled last, so the resets above happen first; collection then stops after one tick.
        scope.cancel()
    }
}
