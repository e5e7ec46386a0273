/*
 * Hands the context and detection unchanged to the general's handleActiveDetection, suspending
 * while it runs, with no checks of its own.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Detection

internal suspend fun lossScanningStep9(
    general: VisualMasterGeneral,
    context: Context,
    detection: Detection,
) { general.handleActiveDetection(context, detection) }
