/*
 * Copies each String the flow emits into the shared reference; other values leave it unchanged.
 */
package com.dradario.relaxoplayer

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class UserSimpleCollector<T>(private val result: Ref.ObjectRef<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        (value as? String)?.let { result.element = it }
    }
}
