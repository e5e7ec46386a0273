/*
 * Sends one logo-detection status request for slot 1 to pids[1] and returns what
 * Actors.requestAwait yields within timeout milliseconds; pids, positions.element and results each
 * need at least two entries.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors
import com.dradario.relaxoplayer.models.LogoDetectionStatusServerPush
import java.time.Duration
import kotlin.Triple
import kotlin.jvm.internal.Ref
import org.bytedeco.opencv.opencv_core.Mat

class LogoDiscoveryRequest6(
    private val pids: Array<Protos.PID>,
    private val image: Mat,
    private val logo: Mat,
    private val positions: Ref.ObjectRef<IntArray>,
    private val results: List<Triple<Mat, Mat, Mat>>,
    private val found: Ref.BooleanRef,
    private val timeout: Long
) {
    operator fun invoke(): Any? {
        // The three Mats of results[1] go in first, second, third order; positions and found are
        // read when invoke runs, not at construction.
        val req = LogoDetectionStatusServerPush(
            image,
            logo,
            positions.element[1],
            results[1].first,
            results[1].second,
            results[1].third,
            found.element
        )
        return Actors.requestAwait(pids[1], req, Duration.ofMillis(timeout))
    }
}
