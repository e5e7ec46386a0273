package com.dradario.relaxoplayer.models

import org.bytedeco.opencv.opencv_core.Mat

/**
 * A minion's answer to GatherAllMatsForServer: the processed frame, its edges/templates, its masks,
 * and whether its scores run low.
 */
class MinionSpitsBack(val pointer: Mat?, val mats: List<Mat>?, val corners: List<Mat>?, val flag: Boolean)
