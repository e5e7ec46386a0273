/*
 * Pairs a read-only room string with a quadrant integer.
 */
package com.dradario.relaxoplayer.actors

class ManuallySetActiveQuadrant(val room: String, val quadrant: Int)
