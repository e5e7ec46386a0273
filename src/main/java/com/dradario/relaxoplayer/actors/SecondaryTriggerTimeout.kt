/*
 * Starts the secondary trigger timeout: ticks from the manager's tickFlow go to a
 * SecondaryTimeoutCollector, which resets secondary press state and restores idle handling.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.Transition
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.runSecondaryTriggerTimeout(
    manager: VolumeManager,
    secondaryTimeout: Ref.LongRef,
    resetFlag: Boolean,
    transition: Transition,
    secondaryTransition: Transition
) {
    manager.run {
        // The receiver scope is passed so the collector can cancel it.
        tickFlow(secondaryTimeout.element).collect(
            SecondaryTimeoutCollector<Any>(this, transition, secondaryTransition, this@runSecondaryTriggerTimeout, resetFlag)
        )
    }
}
