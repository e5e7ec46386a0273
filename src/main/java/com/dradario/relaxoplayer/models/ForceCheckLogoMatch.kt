/*
 * Carries one OpenCV Mat, held in the read-only property edge.
 */
package com.dradario.relaxoplayer.models

import org.bytedeco.opencv.opencv_core.Mat

class ForceCheckLogoMatch(val edge: Mat)
