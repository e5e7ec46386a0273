/*
 * Forwards window inset changes for a view to PlayerActivity's static applyWindowInsets, together
 * with the activity given at construction, then hands the same insets object back to the
 * framework.
 */
package com.dradario.relaxoplayer;

import android.view.View;
import android.view.WindowInsets;

public final class PlayerInsetsListener implements View.OnApplyWindowInsetsListener {
    private final PlayerActivity activity;

    public PlayerInsetsListener(final PlayerActivity playerActivity) {
        this.activity = playerActivity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(final View view, final WindowInsets windowInsets) {
        PlayerActivity.applyWindowInsets(this.activity, view, windowInsets);
        return windowInsets;
    }
}
