package com.dradario.relaxoplayer.actors

import org.bytedeco.opencv.opencv_core.Mat

/** A minion's answer to GatherLastXY: x, y, height, width of its logo box. */
typealias LastXY = IntArray

/** A minion's answer to GatherLastEdge. */
typealias LastEdge = Mat
