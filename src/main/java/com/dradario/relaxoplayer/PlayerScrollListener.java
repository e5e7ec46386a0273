/*
 * Keeps the player controller on screen whenever the watched view scrolls, by calling
 * PlayerActivity.keepControllerVisible whatever scroll positions are passed in.
 */
package com.dradario.relaxoplayer;

import android.view.View;

public final class PlayerScrollListener implements View.OnScrollChangeListener {
    private final PlayerActivity activity;

    @Override
    public final void onScrollChange(final View view, final int scrollX, int scrollY, final int oldScrollX, final int oldScrollY)
    {
        PlayerActivity.keepControllerVisible();
    }

    public PlayerScrollListener(final PlayerActivity playerActivity) {
        this.activity = playerActivity;
    }
}
