/*
 * Logs focus changes on one of several views, with mode choosing only the log label, and shows the
 * player's control view when the watched view gains focus.
 */
package com.dradario.relaxoplayer;

import android.view.View;

import timber.log.Timber;

public final class PlayerFocusChangeListener implements View.OnFocusChangeListener {
    public final PlayerActivity activity;
    public final int mode;
    public PlayerFocusChangeListener(PlayerActivity con, int mode) {
        this.mode = mode;
        this.activity = con;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        switch (mode) {
            case 0:
                Timber.d("forcePlaylistKeep inFocus " + hasFocus);
                // Nothing happens while the activity has no control view; losing focus never hides
                // the controls, only gaining focus shows them.
                if (activity.controlView != null) {
                    if (hasFocus) activity.controlView.show();
                }
                break;
            case 1:
                Timber.d("tempVFilter inFocus " + hasFocus);
                if (activity.controlView != null) {
                    if (hasFocus) activity.controlView.show();
                }
                break;
            default:
                Timber.d("styledMovementButtonMenu inFocus " + hasFocus);
                if (activity.controlView != null) {
                    if (hasFocus) activity.controlView.show();
                }
                break;
        }
    }
}
