/*
 * Forwards context and detection unchanged to handleActiveDetection, so this step does no
 * processing itself.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Detection

internal suspend fun VisualMasterGeneral.lossScanningStep5(context: Context, detection: Detection) {
    handleActiveDetection(context, detection)
}
