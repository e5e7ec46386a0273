/*
 * Handles a tick from a timer flow by closing out a transition. It marks the transition Finished,
 * appends a record row with offsets in seconds, and calls the listener's manualAccept unless
 * manualEscape is set. Last, it cancels the scope it was given.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.Finished
import com.dradario.relaxoplayer.models.Transition
import com.dradario.relaxoplayer.models.TransitionPerspective
import com.dradario.relaxoplayer.models.TransitionPoint
import com.dradario.relaxoplayer.models.TransitionRecordRow
import com.dradario.relaxoplayer.models.TransitionTrigger

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

/**
 * timeRef.element is read at emit time, so a change made through the shared reference after
 * construction affects the computed offsets.
 */
class DelayedRestartCollector(
    private val transition: Transition,
    private val startMillis: Long,
    private val manager: VolumeManager,
    private val timeoutMillis: Long,
    private val timeRef: Ref.LongRef,
    private val scope: CoroutineScope
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        Timber.d("myDelayedRestartTimer over")
        transition.state = Finished
        // Whole seconds from manager.startTime to startMillis, truncated; for example, startMillis
        // 100000 and startTime 10000 give 90.
        val alternateDiff = ((startMillis - manager.startTime) / 1000).toInt()
        val currentHour = ((startMillis - timeoutMillis + timeRef.element) / 1000).toInt()
        // With timeoutMillis 30000 and a timeRef value of 10000, currentHour is (100000 - 30000 +
        // 10000) / 1000 = 80, so timeIntoMovie is 90 - 80 = 10.
        val timeIntoMovie = alternateDiff - currentHour
        val perspective = TransitionPerspective.SYSTEM
        transition.records.add(TransitionRecordRow(
            alternateDiff,
            timeIntoMovie,
            TransitionTrigger.MANUALDETECT,
            TransitionPoint.OVER
        ))

        if (!manager.manualEscape) {
            manager.vManagerListener.manualAccept()
        } else {
            Timber.d("not doing the manual accept because we were asked to interrupt")
        }
        scope.cancel()
    }
}
