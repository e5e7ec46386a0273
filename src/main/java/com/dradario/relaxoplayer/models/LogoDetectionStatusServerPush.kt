package com.dradario.relaxoplayer.models

import org.bytedeco.opencv.opencv_core.Mat

class LogoDetectionStatusServerPush(val image: Mat, val colImage: Mat, val score: Int, val serverEdge: Mat, val serverTemplate: Mat, val serverBlast: Mat, val found: Boolean) {
        /**
         * Every instance gets INFRACTION; the constructor has no way to set it.
         */
        val reason: DetectionReason = DetectionReason.INFRACTION
}
