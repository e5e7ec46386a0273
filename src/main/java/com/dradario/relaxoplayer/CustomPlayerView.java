package com.dradario.relaxoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.media3.ui.PlayerView;

/**
 * The player view of the main screen. It shows short messages on the video (media3's error
 * message view) with an optional icon beside them, each cleared again by hideRunnable, and shows
 * a lock icon while the screen is locked.
 */
public class CustomPlayerView extends PlayerView {
    static final int MESSAGE_TIMEOUT_MS = 2500;

    public final ImageView messageIcon;
    // Clears the message and its icon.
    public final Runnable hideRunnable = () -> {
        setCustomErrorMessage(null);
        setIconVisible(false);
    };
    // The pending clear, when it should happen now rather than after its delay.
    public final Runnable pendingRunnable = hideRunnable;

    public CustomPlayerView(Context context) {
        this(context, null);
    }

    public CustomPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        messageIcon = findViewById(R.id.exo_message_icon);
    }

    /** Shows the text on the video without an icon, for a few seconds. */
    public void setExoErrorMessageText(String text) {
        Utils.showTextFor(this, text, MESSAGE_TIMEOUT_MS);
    }

    /** Shows the text on the video beside the icon last set, for a few seconds. */
    public void setExoErrorMessageTextAndIcon(String text) {
        Utils.showOverlayText(this, text, MESSAGE_TIMEOUT_MS);
        setIconVisible(true);
    }

    void setIconVisible(boolean visible) {
        if (messageIcon != null) {
            messageIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setIcon(int drawableRes) {
        if (messageIcon != null) {
            messageIcon.setImageResource(drawableRes);
        }
    }

    public void setIconClearDb() {
        setIcon(R.drawable.ic_msg_clear_db);
    }

    public void setIconJolt() {
        setIcon(R.drawable.ic_msg_jolt);
    }

    public void setIconLogoMatch() {
        setIcon(R.drawable.ic_msg_logo_match);
    }

    public void setIconLoud() {
        setIcon(R.drawable.ic_msg_loud);
    }

    public void setIconPlayback() {
        setIcon(R.drawable.ic_msg_playback);
    }

    public void setIconRespite() {
        setIcon(R.drawable.ic_msg_respite);
    }

    public void setIconTempKeepStream() {
        setIcon(R.drawable.ic_msg_keep_stream);
    }

    public void setIconTempKillStream() {
        setIcon(R.drawable.ic_msg_kill_stream);
    }

    public void setIconTempMute() {
        setIcon(R.drawable.ic_msg_mute);
    }

    public void setIconTempVFilter() {
        setIcon(R.drawable.ic_msg_vfilter);
    }

    /** Shows the locked or the unlocked padlock; the message clear takes it away again. */
    public void setIconLock(boolean locked) {
        setIcon(locked ? R.drawable.ic_msg_lock : R.drawable.ic_msg_unlock);
        setIconVisible(true);
    }

    /** While the screen is locked a tap reaches only the click listener (the unlock), not the controls. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!PlayerActivity.isScreenLocked) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            callOnClick();
        }
        return true;
    }

    /** Scales the video surface evenly; 1 is the size the resize mode gives. */
    public void setScale(float scale) {
        View surface = getVideoSurfaceView();
        if (surface != null) {
            surface.setScaleX(scale);
            surface.setScaleY(scale);
        }
    }

    /** Takes the icon off a message, so the next text stands alone. */
    public void refreshOverlay() {
        setIconVisible(false);
    }
}
