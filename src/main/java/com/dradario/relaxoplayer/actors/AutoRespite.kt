/*
 * Holds delayMillis and an enabled flag as read-only values, with no range check.
 */
package com.dradario.relaxoplayer.actors

class AutoRespite(val delayMillis: Long, val enabled: Boolean)
