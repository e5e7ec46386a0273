/*
 * Asks the actor behind a shared PID reference for its LastXY reply, with a 1251 ms timeout on the
 * request.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors

import com.dradario.relaxoplayer.models.GatherLastXY

import java.time.Duration

import kotlin.jvm.internal.Ref

private class DeferredGatherLastXY (
    private val pidRef: Ref.ObjectRef<Protos.PID>,
) {
    operator fun invoke() = Actors.requestAwait<LastXY>(pidRef.element, GatherLastXY, Duration.ofMillis(1251L))
}
