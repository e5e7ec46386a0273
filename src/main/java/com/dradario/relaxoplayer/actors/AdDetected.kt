/*
 * Holds level, timestamp, room and flagged as read-only values; equality is by identity.
 */
package com.dradario.relaxoplayer.actors

class AdDetected(val level:Int, val timestamp:Long, val room:String, val flagged:Boolean)
