/*
 * Declares a class wrapping one read-only Int level, set once at construction.
 */
package com.dradario.relaxoplayer.actors

class StreamQuality(val level: Int)
