/*
 * Escape message for a room, with a fixed 500 millisecond delay.
 */
package com.dradario.relaxoplayer.actors

class TriggeredForEscape(val room: String) {
    val delayMillis: Long = 500
}
