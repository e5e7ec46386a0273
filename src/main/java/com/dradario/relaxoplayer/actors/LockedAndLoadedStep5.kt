/*
 * Forwards the detection and actor context unchanged to handleActiveDetection on the receiving
 * VisualMasterGeneral.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Detection

internal suspend fun VisualMasterGeneral.lockedAndLoadedStep5(context: Context, detection: Detection) {
    handleActiveDetection(context, detection)
}
