/*
 * Asks the actor behind a shared PID reference for its LastEdge reply, waiting up to 1250 ms for
 * the answer.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors

import com.dradario.relaxoplayer.models.GatherLastEdge

import java.time.Duration

import kotlin.jvm.internal.Ref

private class DeferredGatherLastEdge (
    private val pidRef: Ref.ObjectRef<Protos.PID>,
) {
    operator fun invoke() = Actors.requestAwait<LastEdge>(pidRef.element, GatherLastEdge, Duration.ofMillis(1250L))
}
