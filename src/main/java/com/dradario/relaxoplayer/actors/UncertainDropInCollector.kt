/*
 * On a tick, logs the transition state, tells the manager's listener that the soft transition has
 * ended, and then cancels the supplied scope.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.Transition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class UncertainDropInCollector(
    private val transition: Transition,
    private val manager: TransitionManager,
    private val scope: CoroutineScope
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        Timber.d("ending uncertain drop in timer! while ${transition.state}")
        // the drop-in timer ran out, so end the soft transition
        manager.listener.onSoftTransitionEnd()
        // Because cancellation comes after the report, the end callback still runs in this call.
        scope.cancel()
    }
}
