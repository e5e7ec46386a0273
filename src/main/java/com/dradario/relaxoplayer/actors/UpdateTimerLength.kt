/*
 * Carries a single timerLength value as a read-only Long property.
 */
package com.dradario.relaxoplayer.actors

class UpdateTimerLength(val timerLength: Long) {
}
