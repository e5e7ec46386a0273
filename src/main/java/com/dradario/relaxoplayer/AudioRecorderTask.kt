/*
 * Reads microphone audio in a loop for as long as the activity's isAutoScrolling flag stays true.
 * When the auto play/pause preference is on, it converts each byte buffer to floats and hands it
 * to the activity's percussion detector. Once the flag clears, it stops the recorder and, when the
 * BPM preference is on, stops MicService and FakeService. The recorder, the shared byte buffer,
 * the audio format and the detector all live on the activity.
 */
package com.dradario.relaxoplayer

import android.content.Intent
import be.hogent.tarsos.dsp.AudioEvent
import com.dradario.relaxoplayer.services.FakeService
import com.dradario.relaxoplayer.services.MicService

class AudioRecorderTask(val activity: PlayerActivity) : Runnable {
    override fun run() {
        println("recorder started")

        // The only exit is isAutoScrolling turning false, which some other code must set; each
        // pass overwrites the same activity.audioBuffer in place.
        while (activity.isAutoScrolling) {
            activity.audioRecord.read(activity.audioBuffer, 0, activity.audioBuffer.size)
            if(activity.prefs.isAutoPlayPauseEnabled()) {
                val audioFormat = activity.audioFormat
                var audioEvent = AudioEvent(audioFormat)
                // use intermediate byte buffer
                val audioBuffer = activity.audioBuffer
                // The float count is the byte length divided by audioFormat.b, truncated; e.g.
                // 4096 bytes with b of 2 gives 2048 floats. A new array and AudioEvent are built
                // on every pass.
                var floatBuffer = FloatArray((audioBuffer.size / audioFormat.b).toInt());
                audioEvent.floatBuffer = floatBuffer
                audioEvent.converter.toFloatArray(
                    audioBuffer,
                    floatBuffer,
                    floatBuffer.size
                )

                // The detector only sees buffers read while the auto play/pause preference is on.
                activity.percussionDetector.process(audioEvent)
            }
            if(activity.prefs.isBPMEnabled()) {
            }
        }
        // The recorder is stopped only after the loop ends, so it is never stopped between a read
        // and its processing.
        activity.audioRecord.stop()
        if (activity.prefs.isBPMEnabled()) {
            val callbackFrame = SignalGenerator.callbackFrame
            val localBroadcastManager =
                SignalRecorder.sampleRate
            // Both services are stopped only when the BPM preference is on at the moment the loop
            // exits.
            activity.stopService(Intent(activity, MicService::class.java))
            activity.stopService(Intent(activity, FakeService::class.java))
        }
        println("mServiceIntents stopped")
        println("recorder stopped")
    }

}
