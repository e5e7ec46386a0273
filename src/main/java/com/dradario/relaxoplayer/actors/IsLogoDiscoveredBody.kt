package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import android.graphics.Bitmap
import com.dradario.relaxoplayer.models.MinionSpitsBack
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import org.bytedeco.opencv.opencv_core.Mat

/**
 * One server round of discovery: each corner of the frame (gray, color, brightness) goes to its
 * minion for the mats the server wants, they go up in chunks through the service's view model, and
 * the server's answers are pushed back to the minions (ImagePairProcessor). The corners' brightness
 * is left in index and their gray and color mats in mats; anyLogoFound makes the minions assess
 * the push. Returns each minion's points in corner order, -1 where no push was made. roi,
 * yourLogoKey and zoomout are the caller's; the corners are cut as DiscoverLogo cuts them.
 */
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
internal suspend fun CoroutineScope.isLogoDiscoveredBody(service: LogoDiscoveryHunterService, bitmap: Bitmap, name: String, roi: Boolean,
    pids: Array<Protos.PID>, index: Ref.ObjectRef<IntArray>, yourLogoKey: Int, mats: Ref.ObjectRef<List<Mat>>, zoomout: Boolean, timeout: Long,
    anyLogoFound: Ref.BooleanRef): IntArray {
    val corners = (0 until 4).map { cornerOf(bitmap, it) }
    index.element = IntArray(4) { corners[it].third }
    mats.element = corners.flatMap { listOf(it.first, it.second) }
    val (gray0, color0) = corners[0]
    val (gray1, color1) = corners[1]
    val (gray2, color2) = corners[2]
    val (gray3, color3) = corners[3]
    val gathered = listOf(
        async { FirstMatsGatherRequest(pids, gray0, color0, index, timeout).request() },
        async { SecondMatsGatherRequest(pids, gray1, color1, index, timeout).request() },
        async { ThirdMatsGatherRequest(pids, gray2, color2, index, timeout).request() },
        async { deferredGatherMatsGroup4(pids, gray3, color3, index, timeout) },
    ) as List<Deferred<CompletableFuture<MinionSpitsBack>>>
    val pushed = Ref.ObjectRef<List<Deferred<CompletableFuture<Int>>>>().apply { element = emptyList() }
    val points = Ref.ObjectRef<IntArray>().apply { element = IntArray(4) { -1 } }
    uploadLogoChunks(gathered, Ref.ObjectRef<List<Pair<Int, Int>>>().apply { element = emptyList() },
        Ref.ObjectRef<MutableList<Any>>().apply { element = mutableListOf() }, Ref.ObjectRef<MutableList<Int>>().apply { element = mutableListOf() },
        false, mutableListOf(), Ref.ObjectRef<MutableList<Int>>().apply { element = mutableListOf() },
        Ref.ObjectRef<MutableList<Int>>().apply { element = mutableListOf() }, service, name, bitmap, System.currentTimeMillis(),
        Ref.BooleanRef(), pushed, null, null, pids, gray0, color0, index, anyLogoFound, timeout,
        gray1, color1, gray2, color2, gray3, color3, points)
    return IntArray(4) { i -> pushed.element.getOrNull(i)?.let { runCatching { it.await().get() as Int }.getOrDefault(0) } ?: -1 }
}
