/*
 * Binds a master, a start time and a detection into a suspend callable that forwards them, with
 * the actor context, to lockedAndLoaded.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Detection

internal class VisualMasterGeneralLockedAndLoaded10(
    private val master: VisualMasterGeneral,
    private val startTime: Long,
    private val detection: Detection,
) {
    suspend operator fun invoke(context: Context) {
        master.lockedAndLoaded(context, startTime, detection)
    }
}
