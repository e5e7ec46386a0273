/*
 * Runs the finishing timer by collecting manager.tickFlow, started from timeRef's value at call
 * time, into a FinishingDoneCollector.
 */
package com.dradario.relaxoplayer.actors

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class FinishingTimerJob(
    private val manager: VolumeManager,
    private val timeRef: Ref.LongRef
) {
    suspend fun run(scope: CoroutineScope) {
        manager.tickFlow(timeRef.element)
            .collect(FinishingDoneCollector(scope, manager))
    }
}
