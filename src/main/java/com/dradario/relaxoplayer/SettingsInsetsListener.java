/*
 * Pads the settings root by the system window insets on the left, top and right. When the shared
 * settings list exists, the bottom inset goes to that list as bottom padding instead.
 */
package com.dradario.relaxoplayer;

import android.view.View;
import android.view.WindowInsets;

public final class SettingsInsetsListener implements View.OnApplyWindowInsetsListener {

    @Override
    public final WindowInsets onApplyWindowInsets(final View view, final WindowInsets windowInsets)
    {
        view.setPadding(windowInsets.getSystemWindowInsetLeft(),
                        windowInsets.getSystemWindowInsetTop(),
                        windowInsets.getSystemWindowInsetRight(),
                        0);
        View settingsView = SettingsActivity.recyclerView;
        if (settingsView != null) {
            settingsView.setPadding(0,0,0, windowInsets.getSystemWindowInsetBottom());
        }

        windowInsets.consumeSystemWindowInsets();
        return windowInsets;
    }
}
