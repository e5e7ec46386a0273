package com.dradario.relaxoplayer.models

import org.bytedeco.opencv.opencv_core.Mat

/**
 * Bundles grey and colour images with their brightness in one object.
 */
class GatherAllMatsForServer(val bwSource: Mat, val source: Mat, val brightness: Int)
