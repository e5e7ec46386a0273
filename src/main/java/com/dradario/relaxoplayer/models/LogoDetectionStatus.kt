package com.dradario.relaxoplayer.models

import org.bytedeco.opencv.opencv_core.Mat

/**
 * found and forced both default to false when not passed.
 */
class LogoDetectionStatus(val image: Mat, val colImage: Mat, val score: Int, val found: Boolean = false, reason: DetectionReason = DetectionReason.INFRACTION, val forced: Boolean = false)
