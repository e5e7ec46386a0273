/*
 * Asks one chosen actor for its last edge.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors
import com.dradario.relaxoplayer.models.GatherLastEdge
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref

class EdgeGatherRequest(
    private val pids: Array<Protos.PID>,
    private val index: Ref.IntRef
) {
    fun request(): Any? {
        // Index is read per call; an out-of-range value throws.
        return Actors.requestAwait(pids[index.element], GatherLastEdge, Duration.ofMillis(2250))
    }
}

// the minion's last matched edge
internal fun requestMatchImage(pid: Protos.PID) = EdgeGatherRequest(arrayOf(pid), Ref.IntRef()).request() as CompletableFuture<*>
