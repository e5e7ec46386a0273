/*
 * Actor behavior used after the secondary trigger timeout; each message goes to
 * manager.noActiveTransition with the two captured transitions, in constructor order.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Transition

// Behavior used once the secondary trigger timeout is over
internal class SecondaryTriggerTimeoutHandler(
    private val manager: VolumeManager,
    private val transition: Transition,
    private val otherTransition: Transition
) {
    suspend operator fun invoke(context: Context, message: Any) {
        manager.noActiveTransition(
            context,
            transition,
            otherTransition
        )
    }
}
