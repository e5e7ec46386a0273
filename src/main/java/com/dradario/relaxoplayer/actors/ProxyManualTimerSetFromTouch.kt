package com.dradario.relaxoplayer.actors

/**
 * Both values are stored unchecked; instances are compared by identity.
 */
class ProxyManualTimerSetFromTouch(val timerSetAt: Long, val playerIntentionalMuteTrigger: Boolean)
