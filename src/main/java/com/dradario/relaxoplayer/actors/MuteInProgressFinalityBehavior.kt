/*
 * Actor behavior installed after the finality timer ends; every later message goes to
 * manager.noActiveTransition with the same transition passed twice.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Transition

// Behavior installed once the finality timer is over
internal class MuteInProgressFinalityBehavior(
    private val manager: VolumeManager,
    private val transition: Transition
) {
    suspend operator fun invoke(context: Context, message: Any) {
        manager.noActiveTransition(context, transition, transition)
    }
}
