/*
 * Holds a master and a detection and, when invoked with an actor context, hands the detection to
 * the master's active-detection handler.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Detection

internal class VisualMasterGeneralHandler(
    private val master: VisualMasterGeneral,
    private val detection: Detection,
) {
    suspend operator fun invoke(context: Context) {
        master.handleActiveDetection(context, detection)
    }
}
