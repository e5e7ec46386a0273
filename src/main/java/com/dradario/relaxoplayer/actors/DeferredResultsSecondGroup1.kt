/*
 * Sends LogoDetectionStatus to the first actor of a group and suspends for its reply, with timeout
 * in milliseconds.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors
import com.dradario.relaxoplayer.models.LogoDetectionStatus
import java.time.Duration
import kotlin.jvm.internal.Ref
import org.bytedeco.opencv.opencv_core.Mat

/**
 * Index 0 of pids pairs with index 0 of index.element; the flag's value is copied into the
 * message, so later changes miss it.
 */
internal suspend fun deferredResultsSecondGroup1(
    pids: Array<Protos.PID>,
    oriImage: Mat,
    logoSquare: Mat,
    index: Ref.ObjectRef<IntArray>,
    anyLogoFound: Ref.BooleanRef,
    timeout: Long,
) = Actors.requestAwait(
    pids[0], LogoDetectionStatus(
        oriImage, logoSquare, index.element[0], anyLogoFound.element
    ), Duration.ofMillis(timeout)
)
