/*
 * Defers one detectLogo call on the given service into a coroutine, passing the shared
 * match-coordinate and target refs through so the caller sees anything detectLogo writes into
 * them.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import android.graphics.Bitmap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class IsLogoDetectedTask(
    private val scope: CoroutineScope,
    private val bitmap: Bitmap,
    private val service: LogoDiscoveryHunterService,
    private val width: Int,
    private val height: Int,
    private val flag: Boolean,
    private val limit: Int?,
    private val matchX: Ref.IntRef,
    private val matchY: Ref.IntRef,
    private val logoName: String,
    private val target: Ref.ObjectRef<Protos.PID>
) {
    /**
     * Starts at once on Dispatchers.Default; limit goes before flag here, the reverse of the
     * constructor order.
     */
    operator fun invoke(): Deferred<Any?> = scope.async(Dispatchers.Default) {
        service.detectLogo(bitmap, width, height, limit, flag, logoName, target, matchX, matchY)
    }
}
