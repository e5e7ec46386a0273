/*
 * Asks the second pid's actor for its last coordinates; fewer than two pids throws on request.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors
import com.dradario.relaxoplayer.models.GatherLastXY
import java.time.Duration

class SecondCoordsGatherRequest(
    private val pids: Array<Protos.PID>
) {
    fun request(): Any? {
        return Actors.requestAwait(pids[1], GatherLastXY, Duration.ofMillis(2251))
    }
}
