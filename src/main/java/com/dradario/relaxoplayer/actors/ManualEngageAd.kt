/*
 * Holds one read-only room string and has no behaviour.
 */
package com.dradario.relaxoplayer.actors

class ManualEngageAd(val room: String)
