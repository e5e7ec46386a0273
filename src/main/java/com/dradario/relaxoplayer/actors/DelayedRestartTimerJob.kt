/*
 * Starts the delayed-restart timer by collecting manager.tickFlow into a DelayedRestartCollector,
 * which closes out the transition.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.Transition

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class DelayedRestartTimerJob(
    private val manager: VolumeManager,
    private val timeRef: Ref.LongRef,
    private val transition: Transition,
    private val startMillis: Long,
    private val timeoutMillis: Long
) {
    /**
     * Suspends while the flow is collected; the scope passed in here is the one the collector
     * cancels.
     */
    suspend fun run(scope: CoroutineScope) {
        manager.tickFlow(timeRef.element)
            .collect(DelayedRestartCollector(transition, startMillis, manager, timeoutMillis, timeRef, scope))
    }
}
