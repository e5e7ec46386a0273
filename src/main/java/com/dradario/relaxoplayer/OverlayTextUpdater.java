/*
 * A Runnable that fills the player's on-screen overlay with three text lines and hides the
 * progress view. It first makes the overlay containers visible, then sets the title, status and
 * detail text from lines[0], lines[1] and lines[2]. In large-text mode it uses bigger sizes and
 * black backgrounds. Each TextView is touched only if the activity holds one.
 */
package com.dradario.relaxoplayer;

import android.view.View;
import android.widget.TextView;

public final class OverlayTextUpdater
implements Runnable {
    public final PlayerActivity activity;
    /**
     * When true, the top overlay is hidden after the containers are shown.
     */
    public final Boolean hideTop;
    /**
     * Holds the title, status and detail text in that order, so it needs three entries whenever
     * all three views exist.
     */
    public final String[] lines;
    public final Boolean highlight;
    /**
     * A positive value adds a minutes suffix to the status line.
     */
    public final long minutes;

    public OverlayTextUpdater(PlayerActivity activity, Boolean hideTop, String[] lines, Boolean highlight, long minutes) {
        this.activity = activity;
        this.hideTop = hideTop;
        this.lines = lines;
        this.highlight = highlight;
        this.minutes = minutes;
    }

    @Override
    public final void run() {
        PlayerActivity activity = this.activity;
        View overlayView = activity.overlayView;
        // The containers are made visible only when the overlay root exists but is not shown. If
        // overlayView is null, the top and bottom views are left as they are.
        if (overlayView != null && overlayView.getVisibility() != View.VISIBLE) {
            activity.overlayView.setVisibility(View.VISIBLE);
            activity.overlayTopView.setVisibility(View.VISIBLE);
            activity.overlayBottomView.setVisibility(View.VISIBLE);
        }
        // hideTop and highlight are Boolean objects that get unboxed, so a null value throws
        // NullPointerException.
        if (this.hideTop) {
            activity.overlayTopView.setVisibility(View.GONE);
        }
        TextView titleText = activity.titleText;
        if (titleText != null) {
            titleText.setText(this.lines[0]);
            if (PlayerActivity.largeTextMode) {
                activity.titleText.setTextSize(24.0F);
            }
            if (activity.titleText.getVisibility() != View.VISIBLE) {
                activity.titleText.setVisibility(View.VISIBLE);
            }
            if (PlayerActivity.largeTextMode) {
                activity.titleText.setTextSize(24.0F);
                activity.titleText.setBackgroundColor(activity.getResources().getColor(R.color.black));
            }
            if (this.highlight) {
                Helpers.setTextColorRes(activity, R.color.bedrock_highlight_muted, activity.titleText);
            } else {
                Helpers.setTextColorRes(activity, R.color.white, activity.titleText);
            }
        }
        TextView statusText = activity.statusText;
        if (statusText != null) {
            Helpers.setTextColorRes(activity, R.color.limegreen, statusText);
            // timerCycle picks the wording. With minutes=30, remainders 0, 1 and 2 give "X for 30
            // mins", and remainder 3 gives "X in 30 mins".
            if (this.minutes > 0L && PlayerActivity.timerCycle % 4 < 3) {
                activity.statusText.setText(this.lines[1] + " for " + this.minutes + " mins");
            } else if (this.minutes > 0L && PlayerActivity.timerCycle % 4 == 3) {
                activity.statusText.setText(this.lines[1] + " in " + this.minutes + " mins");
            } else {
                // With zero or negative minutes, the status line is shown without a suffix.
                activity.statusText.setText(this.lines[1]);
            }
        }
        TextView detailText = activity.detailText;
        if (detailText != null) {
            detailText.setText(this.lines[2]);
            if (PlayerActivity.largeTextMode) {
                activity.detailText.setTextSize(16.0F);
                activity.detailText.setBackgroundColor(activity.getResources().getColor(R.color.black));
            }
            activity.detailText.setVisibility(View.VISIBLE);
            Helpers.setTextColorRes(activity, R.color.limegreen, activity.detailText);
        }
        View progressView = activity.progressView;
        if (progressView != null) {
            // The progress view is hidden once the text is in place.
            progressView.setVisibility(View.GONE);
        }
    }
}
