/*
 * Pairs a timer length in milliseconds with a manual flag.
 */
package com.dradario.relaxoplayer.actors

class ProxyManualTimerSetFromTouch(val timerMillis: Long, val manual: Boolean)
