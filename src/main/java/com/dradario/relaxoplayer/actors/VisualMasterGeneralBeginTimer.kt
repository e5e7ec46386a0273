/*
 * Reads the shared start time once and collects the master's flow for it, handing every emitted
 * value to a timer emitter.
 */
package com.dradario.relaxoplayer.actors

import kotlin.jvm.internal.Ref

internal class VisualMasterGeneralBeginTimer(
    private val master: VisualMasterGeneral,
    private val startMillis: Ref.LongRef,
    private val index: Int,
) {
    suspend fun run() {
        master.observeFlow(startMillis.element)
            .collect(VisualMasterGeneralTimerEmitter(startMillis, index, master)::emit)
    }
}
