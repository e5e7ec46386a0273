/*
 * Message carrying certainty, delay in milliseconds, a room and an optional forced flag.
 */
package com.dradario.relaxoplayer.actors

class Triggered(val certainty: Int, val delayMillis: Long, val room: String, val forced: Boolean = false) {
}
