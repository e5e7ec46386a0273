/*
 * Sends one logo-detection status request for slot 0 of positions to pids[0] and returns what
 * Actors.requestAwait yields within timeout milliseconds; both arrays need at least one entry or
 * indexing throws.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors
import com.dradario.relaxoplayer.models.LogoDetectionStatusServerPush
import java.time.Duration
import kotlin.jvm.internal.Ref
import org.bytedeco.opencv.opencv_core.Mat

class LogoDiscoveryRequest1(
    private val pids: Array<Protos.PID>,
    private val image: Mat,
    private val logo: Mat,
    private val positions: Ref.ObjectRef<IntArray>,
    private val found: Ref.BooleanRef,
    private val timeout: Long
) {
    operator fun invoke(): Any? {
        // The refs are read when invoke runs, so updates made to them earlier are sent; three new
        // empty Mats fill the remaining slots.
        val req = LogoDetectionStatusServerPush(
            image,
            logo,
            positions.element[0],
            Mat(),
            Mat(),
            Mat(),
            found.element
        )
        return Actors.requestAwait(pids[0], req, Duration.ofMillis(timeout))
    }
}
