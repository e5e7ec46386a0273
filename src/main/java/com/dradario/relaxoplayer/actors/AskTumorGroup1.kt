/*
 * Sends GatherTemplate to actor pids[0] and suspends for its untyped reply.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors
import com.dradario.relaxoplayer.models.GatherTemplate
import java.time.Duration

suspend fun askTumorGroup1(pids: Array<Protos.PID>): Any
{
    // pids must be non-empty; the wait is capped at 3250 ms.
    return Actors.requestAwait(pids[0], GatherTemplate, Duration.ofMillis(3250L))
}
