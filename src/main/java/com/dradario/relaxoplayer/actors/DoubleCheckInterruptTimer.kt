/*
 * Returns a coroutine body that collects the manager's tick flow into a
 * DoubleCheckInterruptCollector, which can then cancel that same scope.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.Transition
import kotlinx.coroutines.CoroutineScope

internal fun doubleCheckInterruptTimer(
    manager: TransitionManager,
    tickMillis: Long,
    transition: Transition,
    timeoutMillis: Long
): suspend CoroutineScope.() -> Unit = {
    manager.tickFlow(tickMillis).collect(DoubleCheckInterruptCollector(this, transition, timeoutMillis, manager))
}
