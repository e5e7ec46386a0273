/*
 * Hands the context and detection unchanged to the general's handleActiveDetection and suspends
 * until that call completes.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Detection

internal suspend fun lossScanningStep7(
    general: VisualMasterGeneral,
    context: Context,
    detection: Detection,
) { general.handleActiveDetection(context, detection) }
