/*
 * Suspends the calling coroutine for delayMillis without blocking its thread; zero or negative
 * values return at once.
 */
package com.dradario.relaxoplayer.actors

import kotlinx.coroutines.delay

internal suspend fun tickFlowStep(
    delayMillis: Long,
) { delay(delayMillis) }
