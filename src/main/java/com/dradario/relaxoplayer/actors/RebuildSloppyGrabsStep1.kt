/*
 * Delegates the detection and context as received to handleActiveDetection on this
 * VisualMasterGeneral.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Detection

internal suspend fun VisualMasterGeneral.rebuildSloppyGrabsStep1(context: Context, detection: Detection) {
    handleActiveDetection(context, detection)
}
