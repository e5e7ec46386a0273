/*
 * Passes the context, last alert time and detection unchanged to the general's applyLossStep,
 * adding no logic and suspending until that call returns.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Detection

internal suspend fun lossScanningStep6(
    general: VisualMasterGeneral,
    context: Context,
    lastAlert: Long,
    detection: Detection,
) { general.applyLossStep(context, lastAlert, detection) }
