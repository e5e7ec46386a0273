package com.dradario.relaxoplayer.models

import android.graphics.Bitmap

/** Asks a minion to score its corner of the frame for logo discovery; answered with an Int. */
class DiscoverLogo(val bitmap: Bitmap, val quadrant: Int)
