/*
 * Asks one chosen actor for its last coordinates.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors
import com.dradario.relaxoplayer.models.GatherLastXY
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref

class CoordsGatherRequest(
    private val pids: Array<Protos.PID>,
    private val index: Ref.IntRef
) {
    fun request(): Any? {
        // Index is read per call; later changes retarget it.
        return Actors.requestAwait(pids[index.element], GatherLastXY, Duration.ofMillis(2251))
    }
}

// the minion's logo box (x, y, h, w)
internal fun requestMatchCoords(pid: Protos.PID) = CoordsGatherRequest(arrayOf(pid), Ref.IntRef()).request() as CompletableFuture<*>
