/*
 * Suspends the calling coroutine for the given milliseconds without blocking its thread.
 */
package com.dradario.relaxoplayer.actors

import kotlinx.coroutines.delay

suspend fun tickFlowDelay(delayMs: Long) {
    delay(delayMs)
}
