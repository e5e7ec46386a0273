package com.dradario.relaxoplayer.actors

/**
 * Both values are stored unchecked; instances are compared by identity.
 */
class MaybeProxyTrigger(val triggerAt: Long, val playerIntentionalMuteTrigger: Boolean)
