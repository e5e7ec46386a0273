/*
 * Forwards the context, last alert time and detection as given to the general's applyLossStep; the
 * result depends only on that call.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Detection

internal suspend fun lossScanningStep8(
    general: VisualMasterGeneral,
    context: Context,
    lastAlert: Long,
    detection: Detection,
) { general.applyLossStep(context, lastAlert, detection) }
