/*
 * Gathers per-worker results from a list of deferred futures and turns each into a group of OpenCV
 * mats plus per-result size, proc, corner and flag counts. It then PNG-encodes the mats and hands
 * them, with comma-separated count strings, to the view model for upload. The ref parameters act
 * as shared output slots: pairsRef, localMatsRef and the count lists are filled here and read
 * through by the caller, while most remaining parameters pass straight through to uploadCallback.
 * Results are awaited concurrently on Dispatchers.Default, then processed in index order, so each
 * count list gains one entry per result in the same order. After the upload call it checks the
 * user's abilities and may switch the overlay off.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import android.graphics.Bitmap
import com.dradario.relaxoplayer.PlayerActivity
import com.dradario.relaxoplayer.models.MinionSpitsBack
import com.dradario.relaxoplayer.models.WindyChunk
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacpp.IntPointer
import org.bytedeco.javacv.AndroidFrameConverter
import org.bytedeco.javacv.OpenCVFrameConverter
import org.bytedeco.opencv.global.opencv_imgcodecs
import org.bytedeco.opencv.opencv_core.Mat
import timber.log.Timber

suspend fun CoroutineScope.uploadLogoChunks(deferreds: List<Deferred<CompletableFuture<MinionSpitsBack>>>, pairsRef: Ref.ObjectRef<List<Pair<Int, Int>>>, localMatsRef: Ref.ObjectRef<MutableList<Any>>, sizesRef: Ref.ObjectRef<MutableList<Int>>, markFlags: Boolean, flagList: MutableList<Int>, procRef: Ref.ObjectRef<MutableList<Int>>, combiRef: Ref.ObjectRef<MutableList<Int>>, service: LogoDiscoveryHunterService, channelName: String, bitmap: Bitmap, timestamp: Long, forceLogoutRef: Ref.BooleanRef, deferredInts: Ref.ObjectRef<List<Deferred<CompletableFuture<Int>>>>, converter: AndroidFrameConverter?, toMat: OpenCVFrameConverter.ToMat?, pids: Array<Protos.PID>, mat1: Mat, mat2: Mat, firstIntArray: Ref.ObjectRef<IntArray>, flagRef: Ref.BooleanRef, extraLong: Long, mat3: Mat, mat4: Mat, mat5: Mat, mat6: Mat, mat7: Mat, mat8: Mat, secondIntArray: Ref.ObjectRef<IntArray>) {
    // Each deferred is unwrapped by pullDeferredResult in its own async child; awaitAll keeps list
    // order, so results[i] carries index i, and a failure in any child makes the whole await
    // throw.
    val results: List<Pair<MinionSpitsBack?, Int>> = deferreds
        .mapIndexed { index, deferred ->
            async(Dispatchers.Default) { pullDeferredResult(service, channelName, index, deferred) }
        }
        .awaitAll()
    pairsRef.element = results.map { (value, index) ->
        when {
            // Only a non-null result whose mats list is non-null and empty maps to -1; a null
            // result gives a null mats list, the second test is false, and it maps to Pair(0,
            // index). A result with 4 mats maps to Pair(4, index).
            value?.mats.isNullOrEmpty() &&
                value?.mats?.isEmpty() == true -> {
                timber.log.Timber.e("Deferred value at index $index failed")
                Pair(-1, index)
            }
            else -> Pair(value?.mats?.size?: 0, index)
        }
    }

    // Logging the results of cannies.
    pairsRef.element.forEach { (value, index) ->
        when {
            // -1 is only the empty-list marker from above; a 0 from a null result logs as an
            // ordinary total.
            value == -1 -> timber.log.Timber.e("cannies Deferred value at index $index failed")
            else -> timber.log.Timber.d("cannies[$index] total $value")
        }
    }
    // These are aliases, not copies, so every add below lands in the caller's lists behind the
    // refs.
    val localMats = localMatsRef.element
    val flagsOut = flagList
    val procOut = procRef
    val combiOut = combiRef
    val sizesOut = sizesRef
    // Three or more cannies with a valid proc go up as one cannie, one corner and the proc;
    // otherwise all cannies plus the proc, or nothing when no valid proc came back.
    val results2: List<Any> = results.flatMap { (mats, index1) ->
        when {
            (mats?.mats?.size ?: 0) >= 3 && mats != null && mats.pointer != null && !mats.pointer!!.isNull -> {
                // Taken for three or more mats with a pointer that is neither null nor natively
                // null: only the last mat, the last corner and the pointer are sent, so the group
                // is always three items. For example, 5 mats and 2 corners give proc 1, combi 1
                // and size 3. Corners must be non-null and non-empty here, or last()/!! throws.
                Timber.d("big normal upload for [" + index1 + "]")
                val allCannies = listOf(mats?.mats?.last()!!)
                val lastCorner = listOf(mats!!.corners?.last()!!)
                val startAppendToMatList = allCannies.size + 1
                val offset = lastCorner.size + startAppendToMatList
                flagsOut.add(if (mats!!.flag) 1 else 0)
                procOut.element.add(allCannies.size)
                combiOut.element.add(lastCorner.size)
                // Group order is corner, cannie, then pointer.
                val fileList = lastCorner + allCannies + mats!!.pointer!!
                if (fileList.size != offset) {
                    Timber.e("mismatch of sizes " + offset + " expected in files puttage for [" + index1 + "]")
                }
                sizesOut.element.add(fileList.size)
                fileList
            }

            (mats?.mats?.size ?: 0) >= 3 && (mats == null || mats.pointer == null) -> {
                // Three or more mats but a null result or null pointer: nothing is sent and size
                // records 0, while proc and combi keep the raw counts. A non-null pointer that is
                // natively null skips this branch and ends in the no-proc path below.
                timber.log.Timber.e("high cannies or no proc recieved from minion $index1, this is bad for server consistency")
                val startAppendToMatList = (mats?.mats?.size)?.plus(1) ?: 0
                val offset = startAppendToMatList + (mats?.corners?.size ?: 0)
                sizesOut.element.add(0)
                flagsOut.add(if (mats?.flag == true) 1 else 0)
                procOut.element.add((mats?.mats?.size) ?: 0)
                combiOut.element.add((mats?.corners?.size) ?: 0)
                val fileList = emptyList<Any>()

                fileList
            }

            else -> {

                // Sends all mats followed by the pointer; e.g. 2 mats give a 3-item group with
                // proc 2, combi 0 and size 3.
                if (mats != null && mats.pointer != null && !mats.pointer!!.isNull ) {
                    Timber.d("fresh start upload for [" + index1 + "]")
                    val allCannies = mats.mats ?: emptyList()
                    val startAppendToMatList = (mats.mats?.size ?: 0) + 1
                    flagsOut.add(if (mats!!.flag) 1 else 0)
                    procOut.element.add(mats.mats?.size ?: 0)
                    combiOut.element.add(0)
                    val fileList = allCannies + mats!!.pointer!!
                    if (fileList.size != startAppendToMatList) {
                        Timber.e("mismatch of sizes expected in files puttage for [" + index1 + "]")
                        sizesOut.element.add(fileList.size)
                    } else {
                        sizesOut.element.add(startAppendToMatList)
                    }
                    fileList
                } else {
                    // Contributes no mats but still appends one entry to every count list, keeping
                    // the lists aligned by result index.
                    timber.log.Timber.e("no proc recieved from minion $index1, this is bad for server consistency")
                    val startAppendToMatList = (mats?.mats?.size)?.plus(1) ?: 0
                    procOut.element.add((mats?.mats?.size) ?: 0)
                    combiOut.element.add((mats?.corners?.size) ?: 0)
                    sizesOut.element.add(0)
                    flagsOut.add(if (mats?.flag == true) 1 else 0)
                    val fileList = emptyList<Any>()

                    fileList
                }
            }
        }
    }
    // New groups are appended after whatever the caller already put in localMats.
    localMats.addAll(results2)

    // Every element, pointer included, must be a Mat, or this cast throws ClassCastException.
    val localMat2 = localMats.map { it as Mat }
    // PNG-encode every non-empty mat
    val localMat2Base64 = localMat2.filter { !it.empty() }.map { mat ->
        val dims = IntPointer(2L).put(
            opencv_imgcodecs.IMWRITE_PNG_COMPRESSION
        ).put(9)
        val buffer = BytePointer()
        // Empty mats are filtered out first, so this byte list can be shorter than localMats; each
        // entry holds raw PNG bytes.
        opencv_imgcodecs.imencode(".png", mat, buffer)
        val byteBuffer = buffer.asByteBuffer()
        val byteArray = ByteArray(byteBuffer.remaining())
        byteBuffer.get(byteArray)

        // The bytes are copied to a heap array before the native buffer is closed, because the
        // ByteBuffer view is backed by that native memory.
        buffer.close()
        byteArray
    }

    // Calculate activeCnrs
    val activeCnrs = IntArray(4) { 0 }
    // activeCnrs has four slots, so a positive size at index 4 or beyond throws
    // ArrayIndexOutOfBoundsException. With markFlags set, the flag at the same index is forced to
    // 1.
    sizesOut.element.forEachIndexed { index, size ->
        if (size > 0) {
            activeCnrs[index] = 1
            if(markFlags == true) {
                flagsOut[index] = 1
            }
        }
    }

    sizesOut.element.forEach { item ->
        Timber.d("finalSizes value has size $item")
    }
    // Always four values; sizes [3,0,3] give "1,0,1,0".
    var cornersCsv = ""
    for (i in 0..3) {
        cornersCsv += activeCnrs[i].toString()
        if (i < 3) {
            cornersCsv += ","
        }
    }
    // Joins with commas and no trailing comma: [3,0,3] gives "3,0,3", and an empty list gives "".
    var cornersCountCsv = ""
    sizesOut.element.forEachIndexed { index, i ->
        cornersCountCsv += i.toString()
        if (index < sizesOut.element.size - 1) {
            cornersCountCsv += ","
        }
    }
    var procCornersCountCsv = ""
    procOut.element.forEachIndexed { index, i ->
        procCornersCountCsv += i.toString()
        if (index < procOut.element.size - 1) {
            procCornersCountCsv += ","
        }
    }
    var combiCsv = ""
    combiOut.element.forEachIndexed { index, i ->
        combiCsv += i.toString()
        if (index < combiOut.element.size - 1) {
            combiCsv += ","
        }
    }
    var cornerIsSmallCsv = ""
    flagsOut.forEachIndexed { index, i ->
        cornerIsSmallCsv += i.toString()
        if (index < flagsOut.size - 1) {
            cornerIsSmallCsv += ","
        }
    }
    // One debug line summarising every count string and the total mat count.
    val cannieShapeReport = "activeCnrs $cornersCsv" +
            " finalSizes $cornersCountCsv" +
            " finalProcc $procCornersCountCsv" +
            " finalCombi $combiCsv" +
            " cornrsIsSm $cornerIsSmallCsv" +
            " localMats size ${localMats.size}"
    Timber.d(cannieShapeReport)

    // The upload runs only when a view model exists; the callback gets the encoded byte list along
    // with the pass-through parameters.
    service.viewModel?.let {
        // The scale factors come from the static PlayerActivity.playerView, not from the bitmap.
        val scaleX = PlayerActivity
            .playerView
            .scaleX
            .toString()

        val scaleY = PlayerActivity
            .playerView
            .scaleY
            .toString()

        val height = bitmap.height.toString()
        val width = bitmap.width.toString()

        it.loadImagePairs(
            WindyChunk(
                channelName,
                localMat2Base64,
                cornersCsv,
                cornersCountCsv,
                procCornersCountCsv,
                cornerIsSmallCsv,
                scaleX,
                scaleY,
                height,
                width,
                timestamp),
            uploadCallback(forceLogoutRef, localMat2Base64, service, deferredInts,
                this, converter, toMat, pids, mat1, mat2, firstIntArray, flagRef,
                extraLong,  mat3, mat4, mat5, mat6, mat7, mat8, secondIntArray)
        )
    }
    // With no view model, null.toString() yields "null", so the check below cannot match.
    val abilities = service.viewModel
        ?.getUserAbilities()
        .toString().also {
            Timber.d("my abilities are $it")
        }
    // Reads forceLogoutRef at this moment; the same ref was handed to the upload callback above.
    if (forceLogoutRef.element && abilities == "NONE") {
        // false.also logs the value and then assigns false to overlayView.
        service.hunterListener.activity.prefs.overlayView = false.also {
            Timber.d("forceLogoutDueToPaymentIssue $it")
        }
    }
}
