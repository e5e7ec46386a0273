/*
 * Handles one jolt tick: it stops further collection, records the jump start, removes chosen
 * movements that have already started when this is the first run, schedules a jolt to url, re-arms
 * the pending-stack timer and posts a "JOLTING YOU NOW" message.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.ErrorMessageRunnable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class JoltSoonCollector(
    private val scope: CoroutineScope,
    private val via: Int,
    private val service: WaypointManagerService,
    private val isFirst: Boolean,
    private val url: String
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        // Cancels the collecting scope first, so the flow is not acted on after this tick.
        scope.cancel()
        Timber.d("jolting for a seconditem programme once chosen desirable via $via")
        val currentTime = System.currentTimeMillis()
        // BeginTimerCollector checks this to hold off primary bumping for four minutes after a
        // jolt.
        service.jumpStartTime = currentTime.toLong()
        var firstRun = isFirst
        if (firstRun) {
            // drop chosen movements that have already started
            val double = StartNotAfterFilter(currentTime.toLong())
            service.chosenMovements.removeIf { item ->
                double.invoke(item)
            }
            firstRun = false
        }
        service.movementListener.scheduleJolt(0, url, false)
        service.reapplyJoltTimerToPopNextMovementFromPendingStack(firstRun)
        service.movementListener.activity.handler.post(
            ErrorMessageRunnable("JOLTING YOU NOW", 0)
        )
        return
    }
}
