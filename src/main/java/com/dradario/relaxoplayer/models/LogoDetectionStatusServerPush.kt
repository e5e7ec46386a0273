/*
 * Bundles source images, brightness and three more Mats; reason is always
 * DetectionReason.INFRACTION, not a constructor parameter.
 */
package com.dradario.relaxoplayer.models

import org.bytedeco.opencv.opencv_core.Mat

class LogoDetectionStatusServerPush(val bwSource: Mat, val source: Mat, val brightness: Int, val serverEdge: Mat, val serverTemplate: Mat, val serverMask: Mat, val forceAssess: Boolean) {
        val reason: DetectionReason = DetectionReason.INFRACTION
}
