/*
 * Suspends for the fixed delayMillis on each call and ignores the value.
 */
package com.dradario.relaxoplayer.actors

import kotlinx.coroutines.delay

class TickFlowDelay(private val delayMillis: Long) {
    suspend operator fun invoke(value: Int) {
        delay(delayMillis)
    }
}
