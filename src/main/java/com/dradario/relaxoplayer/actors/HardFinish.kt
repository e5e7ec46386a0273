package com.dradario.relaxoplayer.actors

/**
 * Holds a single read-only finished flag; equality is by identity, not value.
 */
class HardFinish(val finished: Boolean)
