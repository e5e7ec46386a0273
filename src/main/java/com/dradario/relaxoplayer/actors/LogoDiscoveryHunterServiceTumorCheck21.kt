/*
 * Analyses the four corner thirds of a video frame and collects one integer result per corner. The
 * frame is copied, converted to an OpenCV Mat, halved when wider than 720 pixels and turned to
 * grayscale. Each corner's brightness mean fills the shared darkness array. Four actors are
 * switched to maximum leniency, then four SecondGroupRequest objects run concurrently on their
 * corner's views, and their future results land in ref.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.send
import android.graphics.Bitmap
import com.dradario.relaxoplayer.models.DetectionReason
import com.dradario.relaxoplayer.models.EnableMaxLeniency
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.bytedeco.javacv.AndroidFrameConverter
import org.bytedeco.javacv.OpenCVFrameConverter
import org.bytedeco.opencv.global.opencv_core
import org.bytedeco.opencv.global.opencv_imgproc
import org.bytedeco.opencv.opencv_core.Mat
import org.bytedeco.opencv.opencv_core.Range
import org.bytedeco.opencv.opencv_core.Size
import timber.log.Timber

internal suspend fun CoroutineScope.tumorCheck21(bitmap: Bitmap, service: LogoDiscoveryHunterService, pids: Array<Protos.PID>, ref: Ref.ObjectRef<IntArray>) {
    val converter = OpenCVFrameConverter.ToMat()
    val androidConverter = AndroidFrameConverter()

    // Slots stay -1 for any corner whose brightness was never measured, for example when
    // conversion throws first.
    val darkness = Ref.ObjectRef<IntArray>().apply {
        element = intArrayOf(-1, -1, -1, -1)
    }

    try {

        // Works on a mutable ARGB_8888 copy, shadowing the parameter so the caller's bitmap is
        // left as is.
        val bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)

        val src = converter.convert(androidConverter.convert(bitmap))

        // Reset on every call so the flag reflects only the current frame.
        service.downscaled = false
        if (bitmap.width > 720) {
            // Large frames are analysed at half size
            service.downscaled = true
            opencv_imgproc.resize(src, src, Size(bitmap.width / 2, bitmap.height / 2))
        }

        val gray = Mat().also { mat ->
            opencv_imgproc.cvtColor(src, mat, opencv_imgproc.COLOR_BGR2GRAY)
        }

        // Corner regions: top-left, top-right, bottom-left, bottom-right
        val blackLineChecks = listOf(
            Mat(gray, Range(0, src.rows() / 3), Range(0, src.cols() / 3 * 1)),
            Mat(gray, Range(0, src.rows() / 3), Range(src.cols() / 3 * 2, src.cols())),
            Mat(gray, Range(src.rows() / 3 * 2, src.rows()), Range(0, src.cols() / 3 * 1)),
            Mat(gray, Range(src.rows() / 3 * 2, src.rows()), Range(src.cols() / 3 * 2, src.cols())),
        )

        // Same four corners cut from the colour Mat; integer division sets the bounds, so a
        // 640x360 frame gives rows 0-120 and 240-360, columns 0-213 and 426-640.
        val colorChecks = listOf(
            Mat(src, Range(0, src.rows() / 3), Range(0, src.cols() / 3 * 1)),
            Mat(src, Range(0, src.rows() / 3), Range(src.cols() / 3 * 2, src.cols())),
            Mat(src, Range(src.rows() / 3 * 2, src.rows()), Range(0, src.cols() / 3 * 1)),
            Mat(src, Range(src.rows() / 3 * 2, src.rows()), Range(src.cols() / 3 * 2, src.cols())),
        )

        blackLineChecks.forEach { check ->
            check.clone()
        }
        // Clones give each corner its own continuous buffer for the HSV conversion below, while
        // the submats themselves go to the requests.
        val colorCheckCopies = colorChecks.map { check ->
            check.clone()
        }

        colorCheckCopies.forEachIndexed { index, mat ->
            val hsv = Mat().also {
                opencv_imgproc.cvtColor(mat, it, opencv_imgproc.COLOR_BGR2HSV)
            }

            // Mean of the value (brightness) channel
            val darknessMean = opencv_core.mean(hsv)
            Timber.d("darkness[$index] ${darknessMean.get(2)}")
            // Channel 2 of the HSV mean is V, stored truncated to an int at the corner's index.
            darkness.element[index] = darknessMean.get(2).toInt()
        }

        val detectionReason = DetectionReason.TUMOR

        // Needs at least four PIDs; a shorter array throws here and ends in the catch block.
        pids[0].send(EnableMaxLeniency)
        pids[1].send(EnableMaxLeniency)
        pids[2].send(EnableMaxLeniency)
        pids[3].send(EnableMaxLeniency)


        Timber.d("getting LogoDetectionStatuses ${pids[1].id}")

        // Each async runs in the caller's scope, with corner i paired with SecondGroupRequest i,
        // and all share one darkness reference.
        val allDone = listOf(
            async {
                SecondGroupRequest0(
                    pids,
                    blackLineChecks[0],
                    colorChecks[0],
                    darkness,
                    detectionReason
                ).request()
            },
            async {
                SecondGroupRequest1(
                    pids,
                    blackLineChecks[1],
                    colorChecks[1],
                    darkness,
                    detectionReason
                ).request()
            },
            async {
                SecondGroupRequest2(
                    pids,
                    blackLineChecks[2],
                    colorChecks[2],
                    darkness,
                    detectionReason
                ).request()
            },
            async {
                SecondGroupRequest3(
                    pids,
                    blackLineChecks[3],
                    colorChecks[3],
                    darkness,
                    detectionReason
                ).request()
            },
        )

        // Suspends until all four request calls have returned.
        val done = allDone.awaitAll()

        // Each result is cast to a CompletableFuture whose get() blocks until it yields a Number;
        // ref.element must already hold at least four slots.
        ref.element[0] = ((done[0] as CompletableFuture<*>).get() as Number).toInt()
        ref.element[1] = ((done[1] as CompletableFuture<*>).get() as Number).toInt()
        ref.element[2] = ((done[2] as CompletableFuture<*>).get() as Number).toInt()
        ref.element[3] = ((done[3] as CompletableFuture<*>).get() as Number).toInt()

    } catch (e: Exception) {
        // Errors are only logged; the function returns normally, and ref keeps any slots already
        // written.
        Timber.d(e.localizedMessage.toString())
        e.printStackTrace()
    }

    // Closing sits after the try, so it runs after success or a caught Exception.
    androidConverter.close()
    converter.close()
}
