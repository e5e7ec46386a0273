package com.dradario.relaxoplayer.actors

import actor.proto.Behavior
import actor.proto.Context
import actor.proto.requestAwait
import android.graphics.Bitmap
import com.dradario.relaxoplayer.models.CheckInfraction
import com.dradario.relaxoplayer.models.DetectLogo
import com.dradario.relaxoplayer.models.DetectLogoDebugSnapAndClipScores
import com.dradario.relaxoplayer.models.DetectionReason
import com.dradario.relaxoplayer.models.DiscoverLogo
import com.dradario.relaxoplayer.models.ForceCheckLogoMatch
import com.dradario.relaxoplayer.models.GatherTemplate
import com.dradario.relaxoplayer.models.LogoDetectionStatus
import com.dradario.relaxoplayer.models.RequestNewMedianthAsThreshold
import com.dradario.relaxoplayer.models.RunningWellAverage
import org.bytedeco.javacv.AndroidFrameConverter
import org.bytedeco.javacv.OpenCVFrameConverter
import org.bytedeco.opencv.global.opencv_core
import org.bytedeco.opencv.global.opencv_imgproc
import org.bytedeco.opencv.opencv_core.Mat
import org.bytedeco.opencv.opencv_core.Range
import org.bytedeco.opencv.opencv_core.Size

/**
 * The hunter's requests, answered by a minion in the messages its behaviours speak: a frame's
 * corner goes in as LogoDetectionStatus, the threshold comes from RunningWellAverage, a foreign
 * template is scored by the original minion's ForceCheckLogoMatch; DetectLogo reads the minion's
 * own corner. False when msg is none of them.
 */
internal suspend fun Context.answerHunterRequest(msg: Any, corner: Int, behavior: Behavior): Boolean {
    when (msg) {
        is DiscoverLogo -> cornerOf(msg.bitmap, msg.quadrant).let { (gray, color, brightness) ->
            ask(behavior, LogoDetectionStatus(gray, color, brightness)) { it }
        }
        // answers (score, corner brightness)
        is DetectLogo -> cornerOf(msg.bitmap, corner).let { (gray, color, brightness) ->
            ask(behavior, LogoDetectionStatus(gray, color, brightness, false, DetectionReason.QUICKTEST, msg.belowQuality)) { Pair((it as Number).toInt(), brightness) }
        }
        is CheckInfraction -> ask(behavior, LogoDetectionStatus(msg.gray, msg.color, msg.darkness, true, DetectionReason.INFRACTION)) { (it as Number).toInt() > 100 }
        is RequestNewMedianthAsThreshold -> ask(behavior, RunningWellAverage) { (it as Number).toInt() }
        is DetectLogoDebugSnapAndClipScores -> {
            var own: Mat? = null
            // a minion with no template yet answers -1
            runCatching { behavior.receive(relay(GatherTemplate) { own = it as Mat }, GatherTemplate) }
            own?.copyTo(msg.template)
            respond(own?.let { requestAwait<Int>(msg.origMinion, ForceCheckLogoMatch(it)) } ?: -1)
        }
        else -> return false
    }
    return true
}

private suspend fun Context.ask(behavior: Behavior, question: Any, answer: (Any) -> Any) =
    behavior.receive(relay(question) { respond(answer(it)) }, question)

private fun Context.relay(question: Any, onAnswer: (Any) -> Unit): Context = object : Context by this {
    override val message = question
    override fun respond(msg: Any) = onAnswer(msg)
}

/** A frame's corner (0 top-left ... 3 bottom-right, a third each way) as gray, color and HSV brightness. */
internal fun cornerOf(bitmap: Bitmap, corner: Int): Triple<Mat, Mat, Int> {
    val androidConverter = AndroidFrameConverter()
    val toMatConverter = OpenCVFrameConverter.ToMat()
    val frame = toMatConverter.convert(androidConverter.convert(bitmap.copy(Bitmap.Config.ARGB_8888, true)))
    // frames wider than 720 are halved, as the hunter does
    if (bitmap.width > 720) opencv_imgproc.resize(frame, frame, Size(bitmap.width / 2, bitmap.height / 2))
    val rows = if (corner < 2) Range(0, frame.rows() / 3) else Range(frame.rows() / 3 * 2, frame.rows())
    val cols = if (corner % 2 == 0) Range(0, frame.cols() / 3) else Range(frame.cols() / 3 * 2, frame.cols())
    val color = Mat(frame, rows, cols).clone()
    androidConverter.close()
    toMatConverter.close()
    val gray = Mat().also { opencv_imgproc.cvtColor(color, it, opencv_imgproc.COLOR_BGR2GRAY) }
    val hsv = Mat().also { opencv_imgproc.cvtColor(color, it, opencv_imgproc.COLOR_BGR2HSV) }
    return Triple(gray, color, opencv_core.mean(hsv).get(2).toInt())
}
