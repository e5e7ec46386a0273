/*
 * Declares a class pairing a read-only Long start time with a read-only Long end time.
 */
package com.dradario.relaxoplayer.actors

class TimerStartV(val startTime: Long, val endTime: Long)
