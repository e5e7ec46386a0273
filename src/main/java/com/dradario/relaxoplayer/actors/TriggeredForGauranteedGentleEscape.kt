/*
 * Escape message for a room with a delay and a gentle flag.
 */
package com.dradario.relaxoplayer.actors

class TriggeredForGauranteedGentleEscape(
    val room: String,
    val delayMillis: Long,
    val gentle: Boolean
)
