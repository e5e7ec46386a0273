/*
 * Flow collector that closes a mute when the finality timer emits. It marks the transition
 * Finished, appends a LIGHTESCAPE/NORMAL record row, updates the manager's content time, clears
 * manual escape and tells the listener false. It then switches the actor's behavior to
 * MuteInProgressFinalityBehavior and cancels its own scope last, so the first emission ends the
 * collection.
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

internal class MuteInProgressFinalityCollector<T>(
    private val transition: Transition,
    private val endMillis: Long,
    private val manager: VolumeManager,
    private val muteStartMillis: Long,
    private val scope: CoroutineScope
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        (value as Number).toInt()
        Timber.d("finalityTimer over")
        transition.state = Finished
        // Both values are in seconds
        val currentElapsed = ((endMillis - manager.startTime) / 1000).toInt()
        val currentRemaining = currentElapsed - ((endMillis - muteStartMillis) / 1000).toInt()
        val perspective = TransitionPerspective.SYSTEM
        transition.records.add(
            TransitionRecordRow(
                currentElapsed,
                currentRemaining,
                TransitionTrigger.LIGHTESCAPE,
                TransitionPoint.NORMAL
            )
        )
        manager.updateContentTime(transition, endMillis)
        manager.manualEscape = false
        manager.vManagerListener.onProxyTriggerReturn(false)
        manager.behavior.become(MuteInProgressFinalityBehavior(manager, transition)::invoke)
        scope.cancel()
    }
}
