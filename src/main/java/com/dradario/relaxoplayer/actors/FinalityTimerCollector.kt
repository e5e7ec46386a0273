/*
 * Handles the firing of the finality timer and closes out the current transition. It marks the
 * transition Finished and appends a SYSTEM-perspective record with the elapsed and duration
 * seconds. It then builds a NotStarted successor that shares the same records list. Finally it
 * switches the manager's behavior to NoActiveTransitionBehavior and cancels the passed scope.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.Finished
import com.dradario.relaxoplayer.models.NotStarted
import com.dradario.relaxoplayer.models.Transition
import com.dradario.relaxoplayer.models.TransitionPerspective
import com.dradario.relaxoplayer.models.TransitionPoint
import com.dradario.relaxoplayer.models.TransitionRecordRow
import com.dradario.relaxoplayer.models.TransitionTrigger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal class FinalityTimerCollector(
    private val transition: Transition,
    private val nowMillis: Long,
    private val manager: TransitionManager,
    private val lastMillis: Long,
    private val scope: CoroutineScope
) : FlowCollector<Any?> {
    // Reacts to the finality timer firing; the emitted value itself is not used.
    override suspend fun emit(value: Any?) {
        Timber.d("finalityTimer over")
        transition.state = Finished
        // Both values use integer division, which truncates. For example, nowMillis 125000,
        // startedAtMillis 5000 and lastMillis 65000 give elapsed 120 and duration 120 - 60 = 60.
        val elapsedSeconds = ((nowMillis - manager.startedAtMillis) / 1000).toInt()
        val durationSeconds = elapsedSeconds - ((nowMillis - lastMillis) / 1000).toInt()
        val perspective = TransitionPerspective.SYSTEM
        val trigger = TransitionTrigger.LIGHTESCAPE
        val point = TransitionPoint.NORMAL
        val row = TransitionRecordRow(elapsedSeconds, durationSeconds, trigger, point)
        transition.records.add(row)
        // The next transition starts NotStarted and shares the ended transition's records.
        val nextTransition = Transition(NotStarted)
        // This assigns the list reference, so both transitions add rows to one shared list.
        nextTransition.records = transition.records
        val noActive = NoActiveTransitionBehavior(manager, nextTransition, transition)
        manager.behavior.become { with(noActive) { invoke() } }
        // Cancelling the given scope stops further work inside it once the behavior has switched.
        scope.cancel()
    }
}
