package com.dradario.relaxoplayer.actors

import actor.proto.fromProducer
import actor.proto.requestAwait
import actor.proto.send
import actor.proto.spawn
import actor.proto.stop
import com.dradario.relaxoplayer.models.EnableMaxLeniency
import com.dradario.relaxoplayer.models.GatherTemplate
import com.dradario.relaxoplayer.models.LogoDetectionStatus
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import org.bytedeco.opencv.global.opencv_core.CV_8UC1
import org.bytedeco.opencv.global.opencv_imgproc
import org.bytedeco.opencv.opencv_core.Mat
import org.bytedeco.opencv.opencv_core.Point
import org.bytedeco.opencv.opencv_core.Scalar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

/** A corner minion, spawned as an actor, takes a frame into its logo template and hands it back. */
@RunWith(RobolectricTestRunner::class)
class QuadrantMinionReleaseTest {

    private fun frameWithBox(): Mat {
        val frame = Mat(120, 160, CV_8UC1, Scalar(20.0))
        opencv_imgproc.rectangle(frame, Point(40, 30), Point(110, 80), Scalar(230.0), -1, 8, 0)
        return frame
    }

    @Test
    fun brightFrameJoinsTheTemplateOnceLeniencyIsSentThenStopEndsTheActor() = runBlocking {
        val minion = spawn(fromProducer { QuadrantMinionRelease("test-channel", 0) })

        // A bright frame (200) passes the gate only under max leniency (or a coin flip), so send
        // EnableMaxLeniency first: the mailbox handles it before the request below.
        minion.send(EnableMaxLeniency)
        val score = requestAwait<Int>(minion, LogoDetectionStatus(frameWithBox(), frameWithBox(), 200))
        assertEquals(0, score)

        // The accepted frame moved the minion to breakWind, whose template is the frame's edges.
        val template = requestAwait<Mat>(minion, GatherTemplate)
        assertEquals(120, template.rows())
        assertTrue("edges of the box are in the template", org.bytedeco.opencv.global.opencv_core.countNonZero(template) > 0)

        minion.stop()
        try {
            requestAwait<Mat>(minion, GatherTemplate, Duration.ofMillis(300))
            fail("a stopped minion answered")
        } catch (expected: TimeoutCancellationException) {
        }
    }
}
