/*
 * Asks the display to switch to a mode suited to a requested refresh rate, then may resume
 * playback. It considers only modes with the current resolution. It prefers the fastest mode whose
 * rate is a whole multiple of the request, and otherwise the fastest mode at that resolution. The
 * chosen mode is requested through the window's preferredDisplayModeId, and playback resumes here
 * only if no switch was requested and resumeAfter is set.
 */
package com.dradario.relaxoplayer;

import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;

public final class RefreshRateSwitcher
implements Runnable {
    public final PlayerActivity activity;
    /**
     * The requested rate in Hz; zero or less skips mode selection entirely.
     */
    public final float refreshRate;
    /**
     * When true, playback restarts and the controls hide, but only when no mode change is
     * requested.
     */
    public final boolean resumeAfter;

    public RefreshRateSwitcher(PlayerActivity activity, float refreshRate, boolean resumeAfter) {
        this.activity = activity;
        this.refreshRate = refreshRate;
        this.resumeAfter = resumeAfter;
    }

    @Override
    public final void run() {
        boolean switching = false;
        if (this.refreshRate > 0.0F) {
            Display display = this.activity.getWindow().getDecorView().getDisplay();
            // Returns without resuming playback when the view is not attached to a display.
            if (display == null) {
                return;
            }
            Display.Mode[] supportedModes = display.getSupportedModes();
            Display.Mode currentMode = display.getMode();
            // With only one supported mode there is nothing to switch to.
            if (supportedModes.length > 1) {
                ArrayList<Display.Mode> candidates = new ArrayList<>();
                int sameResolutionCount = 0;
                Display.Mode fastestMode = currentMode;
                for (Display.Mode mode : supportedModes) {
                    if (mode.getPhysicalWidth() == currentMode.getPhysicalWidth()
                            && mode.getPhysicalHeight() == currentMode.getPhysicalHeight()) {
                        sameResolutionCount++;
                        // Rates are compared as hundredths truncated to int, so a 50 Hz request
                        // becomes 5000. Only modes at or above the request become candidates.
                        if ((int) (mode.getRefreshRate() * 100.0F) >= (int) (this.refreshRate * 100.0F)) {
                            candidates.add(mode);
                        }
                        // fastestMode starts as the current mode and changes only when a faster
                        // mode with the same resolution is found.
                        if ((int) (mode.getRefreshRate() * 100.0F) > (int) (fastestMode.getRefreshRate() * 100.0F)) {
                            fastestMode = mode;
                        }
                    }
                }
                // Needs at least two modes at the current resolution, the current mode included.
                if (sameResolutionCount > 1) {
                    // Prefer the highest mode whose rate is an exact multiple of the requested one
                    Display.Mode multipleMode = null;
                    String rates = "Available refreshRates:";
                    for (Display.Mode mode : candidates) {
                        rates = Helpers.concatBuilder(rates, " ").append(mode.getRefreshRate()).toString();
                        // The remainder is checked on hundredths. For a 24 Hz request (2400), a 48
                        // Hz mode (4800) leaves 0 and qualifies, while 60 Hz (6000) leaves 1200
                        // and does not. The highest qualifying candidate wins.
                        if ((int) (mode.getRefreshRate() * 100.0F) % (int) (this.refreshRate * 100.0F) <= 0.0001F
                                && (multipleMode == null
                                || (int) (mode.getRefreshRate() * 100.0F) > (int) (multipleMode.getRefreshRate() * 100.0F))) {
                            multipleMode = mode;
                        }
                    }
                    Window window = this.activity.getWindow();
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    Display.Mode targetMode = multipleMode != null ? multipleMode : fastestMode;
                    // A switch counts only when the chosen mode differs from the current one.
                    // Otherwise the window attributes are left untouched.
                    switching = targetMode.getModeId() != currentMode.getModeId();
                    if (switching) {
                        attributes.preferredDisplayModeId = targetMode.getModeId();
                        window.setAttributes(attributes);
                    }
                }
            }
        }
        // Playback is not resumed here when a mode change was requested.
        if (!switching && this.resumeAfter) {
            // The player and the view are static fields on PlayerActivity and may be null, so each
            // one is checked.
            Player player = PlayerActivity.player;
            if (player != null) {
                player.play();
            }
            PlayerView playerView = PlayerActivity.playerView;
            if (playerView != null) {
                playerView.hideController();
            }
        }
    }
}
