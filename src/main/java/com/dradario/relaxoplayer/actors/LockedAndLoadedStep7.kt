/*
 * Passes context, timestamp and detection straight to lossScanning on this VisualMasterGeneral,
 * adding no logic.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Detection

internal suspend fun VisualMasterGeneral.lockedAndLoadedStep7(context: Context, timestamp: Long, detection: Detection) {
    lossScanning(context, timestamp, detection)
}
