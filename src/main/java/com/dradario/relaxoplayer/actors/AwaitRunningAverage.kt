/*
 * Requests RunningWellAverage from an actor, waiting up to 3250 ms; ThresholdUpdateWorker unwraps
 * the reply.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors
import com.dradario.relaxoplayer.models.RunningWellAverage
import java.time.Duration

object AwaitRunningAverage {
    fun run(pid: Protos.PID) : Any {
        return Actors.requestAwait(pid, RunningWellAverage, Duration.ofMillis(3250))
    }
}
