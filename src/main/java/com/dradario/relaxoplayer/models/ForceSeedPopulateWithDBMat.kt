package com.dradario.relaxoplayer.models

import org.bytedeco.opencv.opencv_core.Mat

/**
 * dbMat and seedValues may be null; seedValues can be replaced afterwards.
 */
class ForceSeedPopulateWithDBMat(val seed: Int, val dbMat: Mat?, var seedValues: IntArray?)
