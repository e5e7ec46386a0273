/*
 * Acts on the first tick from the transition manager's tick flow. It cancels the collecting scope,
 * then acts only if the transition's paused age has come within thirty seconds of the timeout and
 * playback is locked. In that case it posts a player action, sends QuickCheckRequest to the player
 * actor, locks touch and refreshes the UI.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.PlayerActionTask
import com.dradario.relaxoplayer.PlayerActivity
import com.dradario.relaxoplayer.models.Transition
import actor.proto.java.Actors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class DoubleCheckInterruptCollector(
    private val scope: CoroutineScope,
    private val transition: Transition,
    private val timeoutMillis: Long,
    private val manager: TransitionManager
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        // Cancellation is cooperative, so the checks below still run in this call, but no later
        // tick is handled.
        scope.cancel()
        Timber.d("ending myDoubleCheckInterruptTimer timer! while ${transition.state}")

        // For example, a timeoutMillis of 60000 needs a pausedAge of at least 30000 ms.
        if (transition.pausedAge >= (timeoutMillis - 30 * 1000)) {
            val listener = manager.listener
            Timber.d("onQuickEscapeForDoubleCheck")
            if (PlayerActivity.playbackLocked) {
                listener.activity.handler.post(
                    PlayerActionTask(
                        14
                    )
                )
                Actors.send(PlayerActivity.actorPid, QuickCheckRequest())
                PlayerActivity.isTouchLocked = true
                listener.activity.refreshUi()
            }
        }
    }
}
