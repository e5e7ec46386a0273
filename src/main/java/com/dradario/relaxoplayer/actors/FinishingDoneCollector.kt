/*
 * On a tick from the finishing timer, cancels the given scope and then reports the end of
 * finishing through notifyFinishing(true).
 */
package com.dradario.relaxoplayer.actors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

class FinishingDoneCollector(
    private val scope: CoroutineScope,
    private val manager: VolumeManager
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        scope.cancel()
        Timber.d("postFinishingTimer over")
        manager.vManagerListener.notifyFinishing(true)
    }
}
