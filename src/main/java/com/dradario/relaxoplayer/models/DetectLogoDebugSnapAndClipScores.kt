package com.dradario.relaxoplayer.models

import actor.proto.Protos
import org.bytedeco.opencv.opencv_core.Mat

/** Asks a minion to match the original minion's template against its own; answered with an Int. */
class DetectLogoDebugSnapAndClipScores(val origMinion: Protos.PID, val template: Mat)
