package com.dradario.relaxoplayer.models

import org.bytedeco.opencv.opencv_core.Mat

/**
 * boundingRect may be null; it can be replaced afterwards.
 */
class ForceSeedPopulateWithDBMat(val score: Int, val template: Mat, var boundingRect: IntArray?)
