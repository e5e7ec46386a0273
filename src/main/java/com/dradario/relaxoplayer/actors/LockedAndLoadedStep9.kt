/*
 * Relays the timestamp, context and detection as given to lossScanning, with no filtering or
 * conversion.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Detection

internal suspend fun VisualMasterGeneral.lockedAndLoadedStep9(context: Context, timestamp: Long, detection: Detection) {
    lossScanning(context, timestamp, detection)
}
