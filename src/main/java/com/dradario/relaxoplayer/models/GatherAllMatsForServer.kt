package com.dradario.relaxoplayer.models

import org.bytedeco.opencv.opencv_core.Mat

/**
 * Bundles grey and colour images with a count in one object.
 */
class GatherAllMatsForServer(val greySource: Mat, val colImage: Mat, val count: Int)
