package com.dradario.relaxoplayer

/**
 * State of the BPM loopback's tone generator: the frame its audio callback reached last.
 */
object SignalGenerator {
    @JvmField
    var callbackFrame = 0L
}
