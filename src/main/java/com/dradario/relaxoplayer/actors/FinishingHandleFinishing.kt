package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Transition

/**
 * handler specifically for transition manager transitioning
 */
internal fun finishingTransitionHandler(
    manager: TransitionManager,
    timestamp: Long,
    transition: Transition
): suspend (Context, Any?) -> Unit = { context, _ ->
    manager.finishing(context, timestamp, transition)
}
