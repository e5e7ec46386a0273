/*
 * Runs one pass of logo detection on a single corner region of a video frame. It writes the
 * outcome into refs held by the caller and into shared fields of LogoDiscoveryHunterService. The
 * frame is copied, halved if it is wide, cropped in colour and in grey, and its mean brightness is
 * recorded. The actor at pidRef is then queried in a fixed order for a score, a match image and
 * match coordinates, and those coordinates set the service's anchor point, offset point and two
 * seed colours. Every exit closes the converters and calls markDetectionIdle, and a caught
 * exception leaves -1 in resultRef.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors
import android.graphics.Bitmap
import com.dradario.relaxoplayer.BuildConfig
import com.dradario.relaxoplayer.models.AmIWindy
import com.dradario.relaxoplayer.models.DetectionReason
import java.time.Duration
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import org.bytedeco.javacv.AndroidFrameConverter
import org.bytedeco.javacv.OpenCVFrameConverter
import org.bytedeco.opencv.global.opencv_core
import org.bytedeco.opencv.global.opencv_imgproc.COLOR_BGR2GRAY
import org.bytedeco.opencv.global.opencv_imgproc.COLOR_BGR2HSV
import org.bytedeco.opencv.global.opencv_imgproc.cvtColor
import org.bytedeco.opencv.global.opencv_imgproc.resize
import org.bytedeco.opencv.opencv_core.Mat
import org.bytedeco.opencv.opencv_core.Point
import org.bytedeco.opencv.opencv_core.Range
import org.bytedeco.opencv.opencv_core.Size
import timber.log.Timber

/**
 * Logo detection work run by [LogoDiscoveryHunterService] for one quadrant of a frame.
 */
internal class LogoDetectionTask(
  private val inputBitmap: Bitmap,
  private val service: LogoDiscoveryHunterService,
  private val origQuality: Int,
  private val currQuality: Int,
  private val isAdaptiveDropIn: Boolean,
  private val quadrant: Int?,
  private val meanBrightness: Ref.IntRef,
  private val resultRef: Ref.IntRef,
  private val key: String,
  private val pidRef: Ref.ObjectRef<Protos.PID>,
) {

  /**
   * Each actor request is wrapped in async and awaited at once, so the requests run one after
   * another in scope. The actor therefore sees AmIWindy, then the score, then the match image,
   * then the coordinates.
   */
  suspend fun run(scope: CoroutineScope) {
    val converterToMat = OpenCVFrameConverter.ToMat()
    val frameConverter = AndroidFrameConverter()
    val logoFrameConverter = AndroidFrameConverter()
    val fullLogo = arrayOf(Mat())
    var logo = Mat()
    try {
      // Works on a mutable ARGB_8888 copy so inputBitmap itself is not modified; the later pixel
      // sampling reads this full-size copy, not the resized Mat.
      val bitmapCopy = inputBitmap.copy(Bitmap.Config.ARGB_8888, true)
      val image = frameConverter.convert(bitmapCopy)
      val opencvImage = converterToMat.convert(image)
      val processedImg = Mat()
      // Reset on each run so isDownscaled describes only this frame; the seed sampling further
      // down divides the copy's size by 2 when it is true.
      service.isDownscaled = false
      Timber.d("origQual $origQuality")
      Timber.d("currQual $currQuality")
      Timber.d("isADropInAdaptiveQuality $isAdaptiveDropIn")

      // Frames wider than 720 px are halved in both dimensions, for example 1280x720 becomes
      // 640x360, so every crop and actor coordinate below is in the halved space.
      if (bitmapCopy.width > 720) {
        service.isDownscaled = true
        resize(opencvImage, opencvImage, Size(bitmapCopy.width / 2, bitmapCopy.height / 2))
      }

      cvtColor(opencvImage, processedImg, COLOR_BGR2GRAY)

      // Quadrants 0 to 3 are the top-left, top-right, bottom-left and bottom-right corners, each a
      // third of the rows and of the columns. For a 640x360 image, quadrant 1 covers rows 0 to 120
      // and columns 426 to 640. Any other value, including null, leaves the empty Mat created
      // above.
      if (quadrant == 0) {
        fullLogo[0] = Mat(
          opencvImage,
          Range(0, opencvImage.rows() / 3),
          Range(0, opencvImage.cols() / 3 * 1),
        )
      }
      if (quadrant == 1) {
        fullLogo[0] = Mat(
          opencvImage,
          Range(0, opencvImage.rows() / 3),
          Range(opencvImage.cols() / 3 * 2, opencvImage.cols()),
        )
      }
      if (quadrant == 2) {
        fullLogo[0] = Mat(
          opencvImage,
          Range(opencvImage.rows() / 3 * 2, opencvImage.rows()),
          Range(0, opencvImage.cols() / 3 * 1),
        )
      }
      if (quadrant == 3) {
        fullLogo[0] = Mat(
          opencvImage,
          Range(opencvImage.rows() / 3 * 2, opencvImage.rows()),
          Range(opencvImage.cols() / 3 * 2, opencvImage.cols()),
        )
      }
      // Cuts the same four corners from the grey image, giving the single-channel logo that is
      // sent with the colour crop in the score request.
      if (quadrant == 0) {
        logo = Mat(
          processedImg,
          Range(0, opencvImage.rows() / 3),
          Range(0, opencvImage.cols() / 3 * 1),
        )
      }
      if (quadrant == 1) {
        logo = Mat(
          processedImg,
          Range(0, opencvImage.rows() / 3),
          Range(opencvImage.cols() / 3 * 2, opencvImage.cols()),
        )
      }
      if (quadrant == 2) {
        logo = Mat(
          processedImg,
          Range(opencvImage.rows() / 3 * 2, opencvImage.rows()),
          Range(0, opencvImage.cols() / 3 * 1),
        )
      }
      if (quadrant == 3) {
        logo = Mat(
          processedImg,
          Range(opencvImage.rows() / 3 * 2, opencvImage.rows()),
          Range(opencvImage.cols() / 3 * 2, opencvImage.cols()),
        )
      }

      val brightness = Mat()
      // Channel 2 of HSV is V, so index 2 of the mean is the colour crop's average V value,
      // truncated to Int.
      cvtColor(fullLogo[0], brightness, COLOR_BGR2HSV)
      val somePointer = opencv_core.mean(brightness)
      meanBrightness.element = somePointer[2].toInt()

      val detectionReasonEnum = DetectionReason.QUICKTEST
      val startTime = System.nanoTime()

      // Sends AmIWindy to the actor with a 6250 ms limit, before any score is requested.
      val deferredIdle = scope.async {
        Actors.requestAwait(pidRef.element, AmIWindy, Duration.ofMillis(6250))
      }.await()

      val isIdle = deferredIdle.get() as Boolean?

      if (!service.isCheckServerDegradation && BuildConfig.DISABLED) {
        // The request tagged QUICKTEST and carrying isAdaptiveDropIn is sent only when
        // server-degradation checking is off and BuildConfig.DISABLED is true; otherwise the plain
        // score request is sent. Either reply is read as a Number and truncated to Int.
        resultRef.element = (scope.async {
          requestLogoScoreWithReason(
            pidRef.element,
            logo,
            fullLogo,
            meanBrightness.element,
            detectionReasonEnum,
            isAdaptiveDropIn,
          )
        }.await().get() as Number).toInt()
      } else {
        resultRef.element = (scope.async {
          requestLogoScore(pidRef.element, logo, fullLogo, meanBrightness.element)
        }.await().get() as Number).toInt()
      }

      val endTime = System.nanoTime()

      val deferredGather = scope.async {
        requestMatchImage(pidRef.element)
      }.await()

      // The match image reply goes from Mat to Frame to Bitmap and is stored under key, replacing
      // any earlier image for that key.
      val matchGatherActorMat = converterToMat.convert(deferredGather.get() as Mat)
      val decodedMatchGatherActor = frameConverter.convert(matchGatherActorMat)
      val imagesMap = service.quadrantImages
      imagesMap[key] = decodedMatchGatherActor

      val deferredGatherCoords = scope.async {
        requestMatchCoords(pidRef.element)
      }.await()

      val deferredCoords = deferredGatherCoords.get() as IntArray

      // The coordinates replace the entry under key only when index 2 is positive; otherwise the
      // previous entry stays and the miss is logged.
      if (deferredCoords.isNotEmpty() && deferredCoords[2] > 0) {
        service.quadrantTiming[key] = deferredCoords
      } else {
        Timber.e("didn't set the coords of $quadrant (${pidRef.element.id}) this time")
      }

      if (deferredCoords.size > 2) {
        // Anchor and offset share a y halfway down the span in index 2, and offset lies index 3
        // further right. For example, coords [10, 20, 30, 40] give anchor (10, 35) and offset (50,
        // 35).
        service.anchorPoint = Point(deferredCoords[0], deferredCoords[1] + deferredCoords[2] / 2)
        service.offsetPoint =
          Point(deferredCoords[0] + deferredCoords[3], deferredCoords[1] + deferredCoords[2] / 2)
        try {
          // When the Mat was halved, the full-size copy's width and height are halved too, so the
          // mirrored sample position matches the coordinate space. For example, a 1280x720 copy
          // with anchor (10, 35) samples pixel (630, 325).
          val div = if (service.isDownscaled) 2 else 1

          service.seedTokenA = service.anchorPoint?.let {
            bitmapCopy.getPixel(
              bitmapCopy.width / div - it.x(),
              bitmapCopy.height / div - it.y(),
            )
          } ?: bitmapCopy.getPixel(0, 0)

          service.seedTokenB = service.offsetPoint?.let {
            bitmapCopy.getPixel(
              bitmapCopy.width / div - it.x(),
              bitmapCopy.height / div - it.y(),
            )
          } ?: bitmapCopy.getPixel(0, 0)

          // Converts the colour crop back into a Bitmap so the seed colours can be resampled with
          // the anchor and offset read directly as crop coordinates.
          val checkMat = converterToMat.convert(fullLogo[0])
          val logoBitmap = logoFrameConverter.convert(checkMat)

          val anchor = service.anchorPoint
          val offset = service.offsetPoint
          // Only when both x values fall inside the crop's width do the crop samples replace the
          // full-frame samples taken above.
          if (anchor!!.x() >= 0
            && (offset!!.x() >= 0)
            && (anchor.x() < logoBitmap.width)
            && (offset.x() < logoBitmap.width)
          ) {
            service.seedTokenA = logoBitmap.getPixel(anchor.x(), anchor.y())
            service.seedTokenB = logoBitmap.getPixel(offset.x(), offset.y())

            // The seeds are compared as packed ARGB ints, so 30000 is a distance between those
            // integers, not a per-channel difference. When the seeds are that close and seedTokenA
            // is light, both get alpha 0.6.
            if (service.seedTokenB - 30000 <= service.seedTokenA &&
              service.seedTokenA <= service.seedTokenB + 30000 &&
              LogoDiscoveryHunterService.run { service.seedTokenA.isLightColor() }
            ) {
              service.seedTokenA = LogoDiscoveryHunterService.withAlpha(0.6f, service.seedTokenA)
              service.seedTokenB = LogoDiscoveryHunterService.withAlpha(0.6f, service.seedTokenB)
            }
          }
        } catch (e: Exception) {
          // A failure here keeps whatever seed values were already assigned and does not change
          // resultRef.
          e.printStackTrace()
        }
      }
    } catch (e: Exception) {
      // A failed run leaves no result; an actor's timeout is a failure, not a cancellation.
      resultRef.element = -1
      if (e is CancellationException && e !is TimeoutCancellationException) throw e
      Timber.d(e.localizedMessage.toString())
      e.printStackTrace()
    } finally {
      // Reached on every exit, including cancellation, so converters are always closed and the
      // service is freed.
      frameConverter.close()
      logoFrameConverter.close()
      converterToMat.close()
      service.markDetectionIdle()
    }
  }
}
