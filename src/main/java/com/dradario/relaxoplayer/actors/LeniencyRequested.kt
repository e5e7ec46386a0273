package com.dradario.relaxoplayer.actors

/**
 * Holds retryCount and timeoutMillis as read-only values; neither is range-checked.
 */
class LeniencyRequested(val retryCount: Int, val timeoutMillis: Long)
