/*
 * Pairs a delay in milliseconds with a read-only triggered flag.
 */
package com.dradario.relaxoplayer.actors

class MaybeProxyTrigger(val delayMillis: Long, val triggered: Boolean)
