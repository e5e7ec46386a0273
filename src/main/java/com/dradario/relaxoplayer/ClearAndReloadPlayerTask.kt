/*
 * Trims the prime player's playlist, clears the cruising player and asks the activity to add the
 * secondary playlist items again. In off-piste mode it then retries playback on the player that
 * matches the current media index. It does nothing unless both static players exist.
 */
package com.dradario.relaxoplayer

import timber.log.Timber

class ClearAndReloadPlayerTask(val listener: PlayerActivity.MovementButtonListener) : Runnable {
    override fun run() {
        var cPlayer = PlayerActivity.getCruisingPlayer()
        var mPlayer = PlayerActivity.getPrimePlayer()
        if (cPlayer != null && mPlayer != null) {
            Timber.d("cruising player has items numbering " + cPlayer.getMediaItemCount())
            Timber.d("player has items numbering " + mPlayer.getMediaItemCount())
            cPlayer.clearMediaItems()

            // Keeps item 0 and drops items 1 and 2, end index exclusive. For example, 5 items
            // leave 3 and 2 items leave 1, while 0 or 1 items are left alone.
            if (mPlayer.getMediaItemCount() > 2) {
                mPlayer.removeMediaItems(1, 3)
            } else if (mPlayer.getMediaItemCount() == 2) {
                mPlayer.removeMediaItem(1)
            }
            Timber.d("after remove, player has items numbering " + mPlayer.getMediaItemCount())
            // The refill happens after the removal, and the log lines on either side trace the
            // count change.
            listener.activity.addSecondaryPlaylistItems()
            Timber.d("after manipulator, player has items numbering " + mPlayer.getMediaItemCount())


            // Index 1 retries the cruising player by preparing it and moving to its next item,
            // index 2 rebuilds through initializePlayer, and any other index does nothing.
            if (PlayerActivity.getOffPiste() && PlayerActivity.currentMediaIndex == 1) {
                Timber.d("attempt retry cruisingPlayer")
                cPlayer.prepare()
                cPlayer.seekToNextMediaItem()
            } else if (PlayerActivity.getOffPiste() && PlayerActivity.currentMediaIndex == 2) {
                Timber.d("attempt retry player")
                listener.activity.initializePlayer()
            }

        }
    }
}
