/*
 * Returns an actor handler that ignores its message and calls noActiveTransition with the
 * transition and the previous one.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Transition

internal fun finishingSwitchHandler(
    manager: TransitionManager,
    transition: Transition,
    previous: Transition
): suspend (Context, Any?) -> Unit = { context, _ ->
    manager.noActiveTransition(context, transition, previous)
}
