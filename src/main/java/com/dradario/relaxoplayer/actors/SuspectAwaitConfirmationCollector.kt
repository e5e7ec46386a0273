package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.PlayerActivity
import com.dradario.relaxoplayer.models.Transition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class SuspectAwaitConfirmationCollector(
    private val transition: Transition,
    private val sendFalseAlarm: Boolean,
    private val context: Context,
    private val manager: TransitionManager,
    private val timestamp: Long,
    private val scope: CoroutineScope
) : FlowCollector<Int> {

    /**
     * the first tick ends the timer, and sendFalseAlarm picks which outcome is reported
     */
    override suspend fun emit(value: Int) {
        Timber.d("ending suspect timer! while ${transition.state}")
        if (sendFalseAlarm) {
            // the suspect timer ran out, so tell ourselves it was a false alarm
            context.send(context.self, FalseAlarm())
        } else {
            // otherwise report the hard transition start at the recorded time
            val listener = manager.listener
            listener.onHardTransitionStart(timestamp)
        }
        // cancelled only after reporting, so the send or listener call still runs before the timer
        // scope ends
        scope.cancel()

    }
}
