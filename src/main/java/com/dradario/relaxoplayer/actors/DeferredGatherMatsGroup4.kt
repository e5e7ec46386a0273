/*
 * Sends a GatherAllMatsForServer request to one actor and suspends until it replies.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors
import com.dradario.relaxoplayer.models.GatherAllMatsForServer
import java.time.Duration
import kotlin.jvm.internal.Ref
import org.bytedeco.opencv.opencv_core.Mat

/**
 * Slot 3 of both pids and index.element is used, so each needs at least four entries; timeoutMs is
 * in milliseconds.
 */
internal suspend fun deferredGatherMatsGroup4(
    pids: Array<Protos.PID>,
    oriImage: Mat,
    logoSquare: Mat,
    index: Ref.ObjectRef<IntArray>,
    timeoutMs: Long,
) =
    Actors.requestAwait(
        pids[3],
        GatherAllMatsForServer(oriImage, logoSquare, index.element[3]),
        Duration.ofMillis(timeoutMs)
    )
