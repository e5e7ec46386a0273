/*
 * Collects WaypointManagerService.tickFlow, started from the ref's current last-activity time, and
 * hands each tick to a BeginTimerCollector tagged with via.
 */
package com.dradario.relaxoplayer.actors

import kotlin.jvm.internal.Ref

class BeginTimerAction(
    private val service: WaypointManagerService,
    private val lastActivityRef: Ref.LongRef,
    private val via: Int
) {
    suspend fun run() {
        WaypointManagerService.tickFlow(lastActivityRef.element).collect(
            BeginTimerCollector(via, service)
        )
    }
}
