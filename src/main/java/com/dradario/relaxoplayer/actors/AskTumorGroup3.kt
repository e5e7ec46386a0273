/*
 * Sends GatherTemplate to actor pids[2] and suspends for its untyped reply.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors
import com.dradario.relaxoplayer.models.GatherTemplate
import java.time.Duration

suspend fun askTumorGroup3(pids: Array<Protos.PID>): Any
{
    // pids needs at least three entries; the wait is capped at 3250 ms.
    return Actors.requestAwait(pids[2], GatherTemplate, Duration.ofMillis(3250L))
}
