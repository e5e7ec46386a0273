/*
 * Stores each String the flow emits into the shared reference and skips other values, so the last
 * String emitted wins.
 */
package com.dradario.relaxoplayer

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class AuthPelotonTriggerCollector<T>(private val result: Ref.ObjectRef<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        (value as? String)?.let { result.element = it }
    }

}
