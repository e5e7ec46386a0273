/*
 * Returns an actor handler that ignores its message and calls the manager's startAdDetect with the
 * captured timestamp and transition.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Transition

internal fun finishingAdDetectHandler(
    manager: TransitionManager,
    timestamp: Long,
    transition: Transition
): suspend (Context, Any?) -> Unit = { context, _ ->
    manager.startAdDetect(context, timestamp, transition)
}
