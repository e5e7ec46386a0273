package com.dradario.relaxoplayer

/**
 * State of the BPM loopback's recorder: the sample rate it records at.
 */
object SignalRecorder {
    @JvmField
    var sampleRate = 44100
}
