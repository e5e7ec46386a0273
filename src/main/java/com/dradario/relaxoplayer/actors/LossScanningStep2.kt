/*
 * Routes the given detection and actor context straight into handleActiveDetection on the
 * receiving instance.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Detection

internal suspend fun VisualMasterGeneral.lossScanningStep2(context: Context, detection: Detection) {
    handleActiveDetection(context, detection)
}
