package com.dradario.relaxoplayer.actors

/**
 * Message whose forced flag defaults to false when callers omit it.
 */
class Triggered(val room: String, val delayMillis: Long, val forced: Boolean = false) {
}
