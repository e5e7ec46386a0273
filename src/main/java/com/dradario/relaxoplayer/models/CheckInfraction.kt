package com.dradario.relaxoplayer.models

import org.bytedeco.opencv.opencv_core.Mat

/** Asks an infraction-set minion whether its foreign logo is in this corner; answered with a Boolean. */
class CheckInfraction(val gray: Mat, val darkness: Int, val color: Mat)
