/*
 * Wraps durationMillis as a read-only Long; zero or negative values pass unchecked.
 */
package com.dradario.relaxoplayer.actors

class BeginTimerExact(val durationMillis: Long)
