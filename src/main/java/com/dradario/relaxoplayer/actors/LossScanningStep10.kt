/*
 * Sends the detection and context on to handleActiveDetection without inspecting or altering
 * either argument.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Detection

internal suspend fun VisualMasterGeneral.lossScanningStep10(context: Context, detection: Detection) {
    handleActiveDetection(context, detection)
}
