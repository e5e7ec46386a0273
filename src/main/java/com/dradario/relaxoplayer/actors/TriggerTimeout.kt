/*
 * Starts the primary trigger timeout: ticks from the manager's tickFlow go to a
 * TriggerTimeoutCollector, which resets primary press state and restores idle handling.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.Transition
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.runTriggerTimeout(
    manager: VolumeManager,
    tempTimeout: Ref.LongRef,
    resetFlag: Boolean,
    transition: Transition,
    secondaryTransition: Transition
) {
    manager.run {
        // The timeout value is read once, when the flow is created.
        tickFlow(tempTimeout.element).collect(
            TriggerTimeoutCollector<Any>(this, transition, secondaryTransition, this@runTriggerTimeout, resetFlag)
        )
    }
}
