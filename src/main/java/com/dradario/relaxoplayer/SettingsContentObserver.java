package com.dradario.relaxoplayer;

import android.app.NotificationManager;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Watches the system settings for volume changes and keeps the music stream's mute state: the
 * volume to return to (originalVolume), whether it is at 0 (isMuted), and whether the app muted it
 * (muteActive, set by whoever mutes). While hardIgnoreUp or hardIgnoreDown is raised, the change
 * is the app's own write and is not taken as the user's; resetHardIgnoreTask lowers both.
 */
public final class SettingsContentObserver extends ContentObserver {
    public final Context context;
    public final AudioManager audioManager;
    public final Handler workerHandler;
    public final Runnable resetHardIgnoreTask;
    public int originalVolume;
    public boolean isMuted;
    public boolean muteActive;
    public boolean hardIgnoreUp;
    public boolean hardIgnoreDown;

    public SettingsContentObserver(Context context, Handler workerHandler) {
        super(workerHandler);
        this.context = context;
        this.workerHandler = workerHandler;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.resetHardIgnoreTask = () -> {
            hardIgnoreUp = false;
            hardIgnoreDown = false;
        };
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        isMuted = originalVolume == 0;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (hardIgnoreUp || hardIgnoreDown) {
            return;
        }
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        isMuted = volume == 0;
        if (!isMuted) {
            // The user chose a new level: that is what an unmute returns to.
            originalVolume = volume;
            muteActive = false;
        }
    }

    /** Whether the app may change Do Not Disturb, which TVs require before a volume write from 0. */
    public boolean checkTvDndAccess(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager != null && notificationManager.isNotificationPolicyAccessGranted();
    }
}
