/*
 * Handles broadcasts whose action is media_control by playing or pausing the prime player,
 * depending on the control_type extra.
 */
package com.dradario.relaxoplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MediaControlReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        var player = PlayerActivity.getPrimePlayer()
        if (intent != null && "media_control" == intent.action && player != null) {
            // A missing extra defaults to 0, which, like any value other than 1 or 2, is ignored.
            // Nothing happens when the intent is null or no player exists.
            val controlType = intent.getIntExtra("control_type", 0)
            when (controlType) {
                1 -> player.play()
                2 -> player.pause()
            }
        }
    }
}
