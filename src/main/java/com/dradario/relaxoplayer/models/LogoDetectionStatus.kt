package com.dradario.relaxoplayer.models

import org.bytedeco.opencv.opencv_core.Mat

/**
 * forceAssess and qualityDrop both default to false when not passed.
 */
class LogoDetectionStatus(val bwSource: Mat, val source: Mat, val brightness: Int, val forceAssess: Boolean = false, reason: DetectionReason = DetectionReason.INFRACTION, val qualityDrop: Boolean = false)
