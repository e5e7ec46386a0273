/*
 * Collects the manager's tick flow from startMillis and, when it emits, ends the main timer. It
 * stamps the end time, notifies the listener and schedules the finality timer. It then marks the
 * transition Finishing, switches to FinishingBehavior and cancels the passed scope.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.Finishing
import com.dradario.relaxoplayer.models.Transition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import timber.log.Timber

internal class MainTimerJob(
    private val manager: TransitionManager,
    private val startMillis: Long,
    private val transition: Transition,
    private val timeoutMillis: Long,
    private val finalityMillis: Long
) {
    suspend fun run(scope: CoroutineScope) {
        // Reacts to the main timer firing; the emitted value itself is not used.
        manager.tickFlow(startMillis).collect {
            // For example, startMillis 1000 plus timeoutMillis 30000 gives 31000.
            transition.endTime = timeoutMillis + startMillis
            manager.listener.onMainTimerElapsed()
            manager.listener.onMainTimerStopped()
            // With autoRespite on, a respite of respiteMillis is requested; otherwise a long
            // check.
            if (manager.autoRespite) {
                manager.listener.onAutoRespiteRequest(manager.respiteMillis)
            } else {
                manager.listener.onLongCheckRequest()
            }
            Timber.d("ending main timer!")
            manager.scheduleFinalityTimer(transition, timeoutMillis, finalityMillis, 58000L)
            transition.state = Finishing
            val finishing = FinishingBehavior(manager, timeoutMillis, transition)
            manager.behavior.become { with(finishing) { invoke() } }
            scope.cancel()
        }
    }
}
