/*
 * Wraps LogoDetectionStatus requests to a detection actor, either through a deferred object
 * holding refs plus a reason and override flag, or as a direct call; both wait up to 6250 ms for
 * an Int score.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors

import com.dradario.relaxoplayer.models.DetectionReason
import com.dradario.relaxoplayer.models.LogoDetectionStatus

import java.time.Duration

import kotlin.jvm.internal.Ref

import org.bytedeco.opencv.opencv_core.Mat

/**
 * Construction only captures the refs; nothing is sent until invoke(), which reads each element at
 * that moment.
 */
internal class DeferredResultWithReason (
    private val pidRef: Ref.ObjectRef<Protos.PID>,
    private val matRef: Ref.ObjectRef<Mat>,
    private val matsRef: Ref.ObjectRef<Array<Mat>>,
    private val intRef: Ref.IntRef,
    private val obstructionBefore: DetectionReason,
    private val override: Boolean
) {
    operator fun invoke() = Actors.requestAwait<Int>(pidRef.element, LogoDetectionStatus(
        matRef.element,
        matsRef.element[0],
        intRef.element,
        false,
        obstructionBefore, override), Duration.ofMillis(6250L))
}

// the corner's score for a detection with its reason; a drop in quality dilates the edge
internal fun requestLogoScoreWithReason(pid: Protos.PID, logo: Mat, fullLogo: Array<Mat>, brightness: Int, reason: DetectionReason, qualityDrop: Boolean) =
    DeferredResultWithReason(Ref.ObjectRef<Protos.PID>().apply { element = pid }, Ref.ObjectRef<Mat>().apply { element = logo },
        Ref.ObjectRef<Array<Mat>>().apply { element = fullLogo }, Ref.IntRef().apply { element = brightness }, reason, qualityDrop)()

/**
 * Sends only the first array entry, so fullLogo must be non-empty; the message relies on
 * LogoDetectionStatus's default values for its remaining parameters.
 */
internal fun requestLogoScore(pid: Protos.PID, logo: Mat, fullLogo: Array<Mat>, brightness: Int) =
    Actors.requestAwait<Int>(pid, LogoDetectionStatus(logo, fullLogo[0], brightness), Duration.ofMillis(6250L))
