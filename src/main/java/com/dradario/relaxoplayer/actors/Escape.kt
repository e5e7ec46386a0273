package com.dradario.relaxoplayer.actors

/**
 * timestamp has no val, so it is dropped and only room stays readable.
 */
class Escape(val room: String, timestamp: Long)
