/*
 * Calls handleActiveDetection with the caller's context and detection as they are, adding no
 * further work.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Detection

internal suspend fun VisualMasterGeneral.lossScanningStep3(context: Context, detection: Detection) {
    handleActiveDetection(context, detection)
}
