/*
 * Delegates entirely to handleActiveDetection, passing the same context and detection with no
 * extra checks.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Detection

internal suspend fun VisualMasterGeneral.lockedAndLoadedStep6(context: Context, detection: Detection) {
    handleActiveDetection(context, detection)
}
