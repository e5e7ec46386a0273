package com.dradario.relaxoplayer.models

import android.graphics.Bitmap

/** Asks the found quadrant's minion whether the logo is in the frame; answered with Pair<Int, Int>. */
class DetectLogo(val bitmap: Bitmap, val belowQuality: Boolean)
