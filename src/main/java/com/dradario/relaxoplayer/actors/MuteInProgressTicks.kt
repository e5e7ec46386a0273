/*
 * Starts the manager's tick flow at startTimeRef's current value and collects it with a
 * MuteCollector built from the captured refs and times.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.Transition
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

// Collects the manager's tick flow while a mute is in progress
internal class MuteInProgressTicks(
    private val manager: VolumeManager,
    private val startTimeRef: Ref.LongRef,
    private val transition: Transition,
    private val endTimeRef: Ref.LongRef,
    private val startMillis: Long,
    private val endMillis: Long,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // collect suspends until the flow completes or the calling scope is cancelled.
        manager.tickFlow(startTimeRef.element)
                .collect(
                    MuteCollector(
                        coroutineScope, transition, startTimeRef, endTimeRef,
                        startMillis, manager, endMillis
                    )
                )
    }
}
