/*
 * Declares a class wrapping one read-only Long timestamp, set once at construction.
 */
package com.dradario.relaxoplayer.actors

class TimerStart(val timestamp: Long)
