/*
 * Passes the context and detection straight to the general's handleActiveDetection, the same
 * delegation the step 7 and step 9 functions use.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Detection

internal suspend fun rebuildSloppyGrabsStep(
    general: VisualMasterGeneral,
    context: Context,
    detection: Detection,
) { general.handleActiveDetection(context, detection) }
