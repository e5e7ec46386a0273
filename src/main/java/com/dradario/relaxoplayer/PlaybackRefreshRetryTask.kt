/*
 * Rebuilds the player through the activity's initializePlayer each time it is run.
 */
package com.dradario.relaxoplayer

class PlaybackRefreshRetryTask(val activity: PlayerActivity) : Runnable {
    override fun run() {
        activity.initializePlayer()
    }
}
