/*
 * Resumes the shared main player and hides the shared player view's controller, but only when
 * built with play true; either static may be null and is then skipped. The activity argument is
 * not stored.
 */
package com.dradario.relaxoplayer;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

public final class PlayAndHideRunnable implements Runnable {
    public final boolean play;

    @Override
    public final void run() {
        if (this.play) {
            Player player = PlayerActivity.mainPlayer;
            if (player != null) {
                player.play();
            }
            PlayerView playerView = PlayerActivity.playerView;
            if (playerView != null) {
                playerView.hideController();
            }
        }
    }

    public PlayAndHideRunnable(PlayerActivity playerActivity, boolean play) {
        this.play = play;
    }
}
