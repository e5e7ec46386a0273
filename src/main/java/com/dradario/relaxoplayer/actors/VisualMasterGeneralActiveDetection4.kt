/*
 * Packages a master and a detection as a suspend callable that passes the detection and the
 * caller's actor context to handleActiveDetection.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Detection

internal class VisualMasterGeneralActiveDetection4(
    private val master: VisualMasterGeneral,
    private val detection: Detection,
    private val previous: Detection,
) {
    suspend operator fun invoke(context: Context) {
        master.handleActiveDetection(context, detection)
    }
}
