/*
 * Sends one logo-detection status request for slot 0 to pids[0] and returns what
 * Actors.requestAwait yields within timeout milliseconds; pids, positions.element and results each
 * need at least one entry.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors
import com.dradario.relaxoplayer.models.LogoDetectionStatusServerPush
import java.time.Duration
import kotlin.Triple
import kotlin.jvm.internal.Ref
import org.bytedeco.opencv.opencv_core.Mat

class LogoDiscoveryRequest5(
    private val pids: Array<Protos.PID>,
    private val image: Mat,
    private val logo: Mat,
    private val positions: Ref.ObjectRef<IntArray>,
    private val results: List<Triple<Mat, Mat, Mat>>,
    private val found: Ref.BooleanRef,
    private val timeout: Long
) {
    operator fun invoke(): Any? {
        // The three Mats of results[0] go in first, second, third order; positions and found are
        // read when invoke runs, not at construction.
        val req = LogoDetectionStatusServerPush(
            image,
            logo,
            positions.element[0],
            results[0].first,
            results[0].second,
            results[0].third,
            found.element
        )
        return Actors.requestAwait(pids[0], req, Duration.ofMillis(timeout))
    }
}
