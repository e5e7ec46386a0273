/*
 * Hands the incoming detection and its context directly to handleActiveDetection, with nothing
 * changed first.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Detection

internal suspend fun VisualMasterGeneral.lockedAndLoadedStep8(context: Context, detection: Detection) {
    handleActiveDetection(context, detection)
}
