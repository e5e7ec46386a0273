/*
 * Flow collector for the pre-finishing timer. On emission it cancels its scope, marks the
 * transition Finished, appends an INFO/OVER record row using the finality collector's seconds
 * arithmetic, and reports acceptFlag to the listener. It leaves the actor's behavior and the
 * content time unchanged.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.Finished
import com.dradario.relaxoplayer.models.Transition
import com.dradario.relaxoplayer.models.TransitionPerspective
import com.dradario.relaxoplayer.models.TransitionPoint
import com.dradario.relaxoplayer.models.TransitionRecordRow
import com.dradario.relaxoplayer.models.TransitionTrigger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal class MuteInProgressPreFinishingCollector<T>(
    private val scope: CoroutineScope,
    private val transition: Transition,
    private val endMillis: Long,
    private val manager: VolumeManager,
    private val muteStartMillis: Long,
    private val acceptFlag: Boolean?
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        (value as Number).toInt()
        // Cancellation is cooperative, so the rest of emit still runs until a suspension point
        // checks for it.
        scope.cancel()
        Timber.d("preFinishingTimer over")
        transition.state = Finished
        // Both values are in seconds
        val currentElapsed = ((endMillis - manager.startTime) / 1000).toInt()
        val currentRemaining = currentElapsed - ((endMillis - muteStartMillis) / 1000).toInt()
        val perspective = TransitionPerspective.SYSTEM
        transition.records.add(
            TransitionRecordRow(
                currentElapsed,
                currentRemaining,
                TransitionTrigger.INFO,
                TransitionPoint.OVER
            )
        )
        // acceptFlag must be non-null by now; !! throws otherwise.
        manager.vManagerListener.onProxyTriggerReturn(acceptFlag!!)
    }
}
