/*
 * Actor behavior that forwards every message to manager.noActiveTransition, passing the same
 * transition as both transition arguments.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Transition

internal class MuteInProgressHandleNoActive(
    private val manager: VolumeManager,
    private val transition: Transition
) {
    suspend operator fun invoke(context: Context, message: Any) {
        manager.noActiveTransition(context, transition, transition)
    }
}
