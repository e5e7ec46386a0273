/*
 * Sends a LogoDetectionStatusServerPush built from referenced values to an actor and waits up to
 * 6250 ms for an Int reply.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors

import com.dradario.relaxoplayer.models.LogoDetectionStatusServerPush

import java.time.Duration

import kotlin.jvm.internal.Ref

import org.bytedeco.opencv.opencv_core.Mat

private  class DeferredResultServerPush (
    private val pidRef: Ref.ObjectRef<Protos.PID>,
    private val matRef: Ref.ObjectRef<Mat>,
    private val matsRef: Ref.ObjectRef<Array<Mat>>,
    private val intRef: Ref.IntRef,
) {
    /**
     * The refs are read only when invoked, so later element changes are seen; only the first array
     * entry is sent, and an empty array throws.
     */
    operator fun invoke() = Actors.requestAwait<Int>(
        pidRef.element, LogoDetectionStatusServerPush(
            matRef.element,
            matsRef.element[0],
            intRef.element,
            Mat(),
            Mat(),
            Mat(),
            false),
        Duration.ofMillis(6250L)
    )
}
