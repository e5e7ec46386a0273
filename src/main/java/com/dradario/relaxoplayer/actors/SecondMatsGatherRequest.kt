/*
 * Sends both images and the second id in one request to the second pid, with a caller-given
 * timeout.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors
import com.dradario.relaxoplayer.models.GatherAllMatsForServer
import java.time.Duration
import kotlin.jvm.internal.Ref
import org.bytedeco.opencv.opencv_core.Mat

class SecondMatsGatherRequest(
    private val pids: Array<Protos.PID>,
    private val greySource: Mat,
    private val colImage: Mat,
    private val ids: Ref.ObjectRef<IntArray>,
    private val timeoutMillis: Long
) {
    fun request(): Any? {
        // ids.element is read per call; both arrays need slot 1, else it throws.
        return Actors.requestAwait(
            pids[1],
            GatherAllMatsForServer(greySource, colImage, ids.element[1]),
            Duration.ofMillis(timeoutMillis)
        )
    }
}
