package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Transition

/**
 * handler specifically for handling transitions during no active
 */
internal fun noActiveTransitionHandler(
    manager: TransitionManager,
    transition: Transition
): suspend (Context, Any?) -> Unit = { context, _ ->
    manager.noActiveTransition(context, transition, null)
}
