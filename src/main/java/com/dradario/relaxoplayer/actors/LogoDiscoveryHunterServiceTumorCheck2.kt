/*
 * Starts the corner analysis of tumorCheck21 as a new coroutine on the Default dispatcher.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import android.graphics.Bitmap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Returns the launched Job, so callers can join or cancel it.
 */
internal fun CoroutineScope.tumorCheck2(bitmap: Bitmap, service: LogoDiscoveryHunterService, pids: Array<Protos.PID>, ref: Ref.ObjectRef<IntArray>) = launch(Dispatchers.Default) {
    tumorCheck21(
        bitmap,
        service,
        pids,
        ref
    )
}
