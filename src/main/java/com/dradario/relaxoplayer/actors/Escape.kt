package com.dradario.relaxoplayer.actors

/**
 * timestamp has no val, so it is dropped and only roomName stays readable.
 */
class Escape(val roomName: String, timestamp: Long)
