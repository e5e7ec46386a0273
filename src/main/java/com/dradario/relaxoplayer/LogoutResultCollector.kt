/*
 * Logs a debug message for every logout result, whether the emitted value is true or false.
 */
package com.dradario.relaxoplayer

import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

object LogoutResultCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        Timber.d("logout apparently successful")
    }
}
