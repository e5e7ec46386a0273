/*
 * Sends a LogoDetectionStatus carrying both images, score slot 2 and the reason to pids[2], and
 * returns the reply requestAwait yields within 3250 ms.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors
import com.dradario.relaxoplayer.models.DetectionReason
import com.dradario.relaxoplayer.models.LogoDetectionStatus
import java.time.Duration
import kotlin.jvm.internal.Ref
import org.bytedeco.opencv.opencv_core.Mat

class SecondGroupRequest2(
    private val pids: Array<Protos.PID>,
    private val image: Mat,
    private val colImage: Mat,
    private val scores: Ref.ObjectRef<IntArray>,
    private val reason: DetectionReason
) {
    fun request(): Any? {
        // scores.element is read only when request runs, so an array swapped into the Ref
        // beforehand is used. Both pids and that array need at least three entries, or indexing
        // throws.
        return Actors.requestAwait(
            pids[2],
            LogoDetectionStatus(image, colImage, scores.element[2], true, reason),
            Duration.ofMillis(3250)
        )
    }
}
