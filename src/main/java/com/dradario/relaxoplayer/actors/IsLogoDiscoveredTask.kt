/*
 * Runs the logo discovery body on a background coroutine and returns its Deferred, which the
 * caller awaits for the result.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import android.graphics.Bitmap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.bytedeco.opencv.opencv_core.Mat

/**
 * Dispatchers.Default puts the body on the shared CPU pool; cancelling backgrounds also cancels
 * this task.
 */
internal fun isLogoDiscoveredTask(
    backgrounds: CoroutineScope,
    service: LogoDiscoveryHunterService,
    bitmap: Bitmap,
    name: String,
    roi: Boolean,
    pids: Array<Protos.PID>,
    index: Ref.ObjectRef<IntArray>,
    yourLogoKey: Int,
    mats: Ref.ObjectRef<List<Mat>>,
    zoomout: Boolean,
    timeout: Long,
    anyLogoFound: Ref.BooleanRef,
) = backgrounds.async(Dispatchers.Default) {
    // The Ref boxes are passed as they are, so the body shares index, mats and anyLogoFound with
    // the caller.
    isLogoDiscoveredBody(
        service,
        bitmap,
        name,
        roi,
        pids,
        index,
        yourLogoKey,
        mats,
        zoomout,
        timeout,
        anyLogoFound
    )
}
