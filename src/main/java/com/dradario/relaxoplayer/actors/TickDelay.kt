/*
 * Suspends the calling coroutine for duration milliseconds using kotlinx delay.
 */
package com.dradario.relaxoplayer.actors

import kotlinx.coroutines.delay

suspend fun tickDelay(duration: Long) {
    delay(duration)
}
