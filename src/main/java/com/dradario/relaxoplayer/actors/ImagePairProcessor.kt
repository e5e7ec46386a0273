/*
 * Handles the server's reply to an upload. Each returned ImageTriple's edge, template and blasted
 * bytes are decoded into grayscale mats, and the listener is told whether anything came back. Four
 * minion actors are then asked for scores. With no triples, each minion gets only its own image
 * and logo; with triples, minions 0 and 1 get the whole decoded list, while minions 2 and 3 get
 * their matching triple. The Ref fields carry shared state: the failure flag, the deferred list,
 * and localPoints, which background coroutines fill index by index after invoke has returned.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors
import android.graphics.BitmapFactory
import com.dradario.relaxoplayer.models.ImageTriple
import com.dradario.relaxoplayer.models.LogoDetectionStatusServerPush
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.bytedeco.javacv.AndroidFrameConverter
import org.bytedeco.javacv.OpenCVFrameConverter
import org.bytedeco.opencv.global.opencv_core
import org.bytedeco.opencv.global.opencv_imgproc
import org.bytedeco.opencv.opencv_core.Mat
import timber.log.Timber

// The callback for MainViewModel.loadImagePairs when uploadLogoChunks sends the corners to the server.
internal fun uploadCallback(isFailure: Ref.BooleanRef, sentImages: List<ByteArray>, service: LogoDiscoveryHunterService,
    deferreds: Ref.ObjectRef<List<Deferred<CompletableFuture<Int>>>>, scope: CoroutineScope, converter: AndroidFrameConverter?,
    toMat: OpenCVFrameConverter.ToMat?, pids: Array<Protos.PID>, gpuImage0: Mat, gpuLogo0: Mat, distributedScore: Ref.ObjectRef<IntArray>,
    gotProKicks: Ref.BooleanRef, socketAckTimeout: Long, gpuImage1: Mat, gpuLogo1: Mat, gpuImage2: Mat, gpuLogo2: Mat, gpuImage3: Mat,
    gpuLogo3: Mat, localPoints: Ref.ObjectRef<IntArray>) = ImagePairProcessor(isFailure, ArrayList(sentImages), service, deferreds, scope,
    converter ?: AndroidFrameConverter(), toMat ?: OpenCVFrameConverter.ToMat(), pids, gpuImage0, gpuLogo0, distributedScore, gotProKicks,
    socketAckTimeout, gpuImage1, gpuLogo1, gpuImage2, gpuLogo2, gpuImage3, gpuLogo3, localPoints)

// Minion i gets its image and logo, with the server's triple when there is one (LogoDiscoveryRequest1-6).
@Suppress("UNCHECKED_CAST")
private fun score(answer: Any?) = answer as CompletableFuture<Int>
/**
 * Builds request 1 from the actor PIDs, this minion's mats, the shared score array, the kick flag
 * and the timeout, invokes it at once and casts whatever it returns to a future of Int; the next
 * three senders do the same with requests 2 to 4.
 */
private fun sendImagesToMinion0(pids: Array<Protos.PID>, image: Mat, logo: Mat, at: Ref.ObjectRef<IntArray>, found: Ref.BooleanRef, t: Long) = score(LogoDiscoveryRequest1(pids, image, logo, at, found, t)())
private fun sendImagesToMinion1(pids: Array<Protos.PID>, image: Mat, logo: Mat, at: Ref.ObjectRef<IntArray>, found: Ref.BooleanRef, t: Long) = score(LogoDiscoveryRequest2(pids, image, logo, at, found, t)())
private fun sendImagesToMinion2(pids: Array<Protos.PID>, image: Mat, logo: Mat, at: Ref.ObjectRef<IntArray>, found: Ref.BooleanRef, t: Long) = score(LogoDiscoveryRequest3(pids, image, logo, at, found, t)())
private fun sendImagesToMinion3(pids: Array<Protos.PID>, image: Mat, logo: Mat, at: Ref.ObjectRef<IntArray>, found: Ref.BooleanRef, t: Long) = score(LogoDiscoveryRequest4(pids, image, logo, at, found, t)())
/**
 * Like the image-only senders, but also passes the full list of decoded triples, so which triple
 * the minion uses is up to the request; the next sender does the same through request 6.
 */
private fun sendTriplesToMinion0(pids: Array<Protos.PID>, image: Mat, logo: Mat, at: Ref.ObjectRef<IntArray>, triples: List<Triple<Mat, Mat, Mat>>, found: Ref.BooleanRef, t: Long) =
    score(LogoDiscoveryRequest5(pids, image, logo, at, triples, found, t)())
private fun sendTriplesToMinion1(pids: Array<Protos.PID>, image: Mat, logo: Mat, at: Ref.ObjectRef<IntArray>, triples: List<Triple<Mat, Mat, Mat>>, found: Ref.BooleanRef, t: Long) =
    score(LogoDiscoveryRequest6(pids, image, logo, at, triples, found, t)())

// Turns the image triples processed by the server into grayscale mats and pushes them on to the minions.
internal class ImagePairProcessor(
    private val isFailure: Ref.BooleanRef,
    private val sentImages: ArrayList<ByteArray>,
    private val service: LogoDiscoveryHunterService,
    private val deferredGatherPointsAfterPushAlong: Ref.ObjectRef<List<Deferred<CompletableFuture<Int>>>>,
    private val scope: CoroutineScope,
    private val converter: AndroidFrameConverter,
    private val toMat: OpenCVFrameConverter.ToMat,
    private val pids: Array<Protos.PID>,
    private val gpuImage0: Mat,
    private val gpuLogo0: Mat,
    private val distributedScore: Ref.ObjectRef<IntArray>,
    private val gotProKicks: Ref.BooleanRef,
    private val socketAckTimeout: Long,
    private val gpuImage1: Mat,
    private val gpuLogo1: Mat,
    private val gpuImage2: Mat,
    private val gpuLogo2: Mat,
    private val gpuImage3: Mat,
    private val gpuLogo3: Mat,
    private val localPoints: Ref.ObjectRef<IntArray>
) : (List<ImageTriple>) -> Unit {
    // Decoding runs synchronously in this call, while the minion requests and the score gathering
    // run as coroutines on scope.
    override fun invoke(imagePairs: List<ImageTriple>) {
        // Each ImageTriple maps by position to three mats, so the count and index order of
        // imagePairsMat always match the input; an empty byte array leaves its slot as an empty
        // Mat().
        val imagePairsMat = imagePairs.mapIndexed { index, triple ->
            var mat1 = Mat()
            var mat2 = Mat()
            var mat3 = Mat()
            // The edge bytes are decoded to a bitmap, converted to an OpenCV frame mat, then
            // converted to single-channel grayscale in a new mat.
            if (triple.edge.isNotEmpty()) {
                val bitmap = BitmapFactory.decodeByteArray(
                    triple.edge,
                    0,
                    triple.edge.size
                )
                val frameMat = toMat.convert(converter.convert(bitmap))
                Timber.d("got imagePair-corner($index) edge back from server height ${frameMat.rows()}")
                // A zero-row frame is only logged; the gray conversion still goes ahead with it.
                if (frameMat.rows() == 0) Timber.e("imagePair edge had no height")
                // The target mat is sized from the bitmap's height and width with one 8-bit
                // channel before cvtColor fills it.
                mat1 = Mat(bitmap.height, bitmap.width, opencv_core.CV_8UC1)
                opencv_imgproc.cvtColor(frameMat, mat1, opencv_imgproc.COLOR_BGR2GRAY)
            }
            // Same decode-and-gray steps as for edge, here for the template bytes into the second
            // slot.
            if (triple.template.isNotEmpty()) {
                val bitmap = BitmapFactory.decodeByteArray(
                    triple.template,
                    0,
                    triple.template.size
                )
                val frameMat = toMat.convert(converter.convert(bitmap))
                Timber.d("got imagePair-corner($index) template back from server height ${frameMat.rows()}")
                if (frameMat.rows() == 0) Timber.e("imagePair template had no height")
                mat2 = Mat(bitmap.height, bitmap.width, opencv_core.CV_8UC1)
                opencv_imgproc.cvtColor(frameMat, mat2, opencv_imgproc.COLOR_BGR2GRAY)
            }
            // Same again for the blasted bytes, into the third slot.
            if (triple.blasted.isNotEmpty()) {
                val bitmap = BitmapFactory.decodeByteArray(
                    triple.blasted,
                    0,
                    triple.blasted.size
                )
                val frameMat = toMat.convert(converter.convert(bitmap))
                Timber.d("got imagePair-corner($index) blasted back from server height ${frameMat.rows()}")
                if (frameMat.rows() == 0) Timber.e("imagePair blasted had no height")
                mat3 = Mat(bitmap.height, bitmap.width, opencv_core.CV_8UC1)
                opencv_imgproc.cvtColor(frameMat, mat3, opencv_imgproc.COLOR_BGR2GRAY)
            }
            Triple(mat1, mat2, mat3)
        }
        // The failure flag and the listener outcome depend only on whether any triple came back,
        // not on whether any decoded; the failure callback fires only when images had been sent,
        // so an empty reply to an empty upload makes no listener call.
        if (imagePairs.isEmpty()) {
            Timber.e("failed to get any processed imagePairs back from server")
            isFailure.element = true
            if (sentImages.isNotEmpty()) service.hunterListener.onServerProcessed(false)
        } else {
            service.hunterListener.onServerProcessed(true)
            Timber.d("got ${imagePairs.size} processed imagePairs back from server")
        }
        // The list always holds exactly four deferreds, in minion order 0..3; that order is what
        // ties each result to pids[i] and localPoints[i].
        deferredGatherPointsAfterPushAlong.element =
            if (imagePairs.isEmpty()) {
                // Fallback path: each minion gets just its own image and logo, because the server
                // returned nothing to add.
                listOf(
                    scope.async {
                        sendImagesToMinion0(
                            pids,
                            gpuImage0,
                            gpuLogo0,
                            distributedScore,
                            gotProKicks,
                            socketAckTimeout
                        )
                    },
                    scope.async {
                        sendImagesToMinion1(
                            pids,
                            gpuImage1,
                            gpuLogo1,
                            distributedScore,
                            gotProKicks,
                            socketAckTimeout
                        )
                    },
                    scope.async {
                        sendImagesToMinion2(
                            pids,
                            gpuImage2,
                            gpuLogo2,
                            distributedScore,
                            gotProKicks,
                            socketAckTimeout
                        )
                    },
                    scope.async {
                        sendImagesToMinion3(
                            pids,
                            gpuImage3,
                            gpuLogo3,
                            distributedScore,
                            gotProKicks,
                            socketAckTimeout
                        )
                    }
                )
            } else {
                // Minions 2 and 3 are sent a push message built here from triple 2 or 3, so this
                // path expects at least four triples; with fewer, indexing throws inside those
                // coroutines.
                listOf(
                    scope.async {
                        sendTriplesToMinion0(
                            pids,
                            gpuImage0,
                            gpuLogo0,
                            distributedScore,
                            imagePairsMat,
                            gotProKicks,
                            socketAckTimeout
                        )
                    },
                    scope.async {
                        sendTriplesToMinion1(
                            pids,
                            gpuImage1,
                            gpuLogo1,
                            distributedScore,
                            imagePairsMat,
                            gotProKicks,
                            socketAckTimeout
                        )
                    },
                    scope.async {
                        // distributedScore.element[2] and gotProKicks.element are read when this
                        // coroutine runs, not when invoke is called, so writes to those Refs made
                        // before then are seen; the request to pids[2] waits at most
                        // socketAckTimeout milliseconds.
                        Actors.requestAwait<Int>(
                            pids[2],
                            LogoDetectionStatusServerPush(
                                gpuImage2,
                                gpuLogo2,
                                distributedScore.element[2],
                                imagePairsMat[2].first,
                                imagePairsMat[2].second,
                                imagePairsMat[2].third,
                                gotProKicks.element
                            ),
                            Duration.ofMillis(socketAckTimeout)
                        )
                    },
                    scope.async {
                        // Same message for minion 3, built from triple 3, its own mats and score
                        // slot 3.
                        Actors.requestAwait<Int>(
                            pids[3],
                            LogoDetectionStatusServerPush(
                                gpuImage3,
                                gpuLogo3,
                                distributedScore.element[3],
                                imagePairsMat[3].first,
                                imagePairsMat[3].second,
                                imagePairsMat[3].third,
                                gotProKicks.element
                            ),
                            Duration.ofMillis(socketAckTimeout)
                        )
                    }
                )
            }

        Timber.d("deferredGatherPointsAfterPushAlong size inside [${deferredGatherPointsAfterPushAlong.element.size}]...")
        // These coroutines are neither kept nor joined, so invoke returns before any score is
        // written; localPoints fills in later and needs at least four slots.
        deferredGatherPointsAfterPushAlong.element.forEachIndexed { i, deferred ->
            scope.async(Dispatchers.IO) {
                try {
                    Timber.d("getting for localScore[$i]...")
                    val localScore =
                        deferred.await().get() as Int
                    Timber.d("server processed localScore[$i]: $localScore, assigning")
                    localPoints.element[i] = localScore
                } catch (e: Exception) {
                    Timber.e("server processed localScore from push to minion failed ${e.localizedMessage}")
                    // Any failure, whether from the request or the reply, sets that minion's slot
                    // to 0 rather than leaving an earlier value.
                    localPoints.element[i] = 0
                }
            }
        }
    }
}
