package com.dradario.relaxoplayer.actors

/**
 * Holds an optional label that is null whenever the argument is omitted.
 */
class KillTimerBetter(val label: String? = null)
