/*
 * Undoes a mute for the volume manager listener by restoring the music stream to the volume the
 * settings observer saved; id 0 instead only shows an Extending Mute toast. The observer's
 * hardIgnoreDown flag is raised around each volume change, and its resetHardIgnoreTask clears it
 * 900 ms later on the observer's worker handler.
 */
package com.dradario.relaxoplayer;

import static android.media.AudioManager.ADJUST_SAME;
import static android.media.AudioManager.STREAM_MUSIC;

import android.widget.Toast;

import timber.log.Timber;

public class VolumeUnmuteRunnable implements Runnable {
    private final PlayerActivity.VolumeManagerListener listener;
    private final int actionId;

    public VolumeUnmuteRunnable(PlayerActivity.VolumeManagerListener listener, final int identifier) {
        this.actionId = identifier;

        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (actionId) {
            case 0: {
                RelaxHelpers.showToast(listener.activity, "Extending Mute", Toast.LENGTH_SHORT);
                break;
            }
            default: {
                // Nothing happens while the activity has no settings observer.
                final SettingsContentObserver observer = listener.activity.settingsObserver;
                if (observer != null) {
                    // Runs only when either flag records a mute. muteActive is cleared before the
                    // volume changes and isMuted after.
                    if (observer.isMuted || observer.muteActive ) {
                        observer.muteActive = false;
                        if (!observer.checkTvDndAccess(observer.context)) {
                            // When checkTvDndAccess fails and the stream is at 0, the volume is
                            // restored with the flag value shown instead of ADJUST_SAME, and the
                            // reset is posted after the change rather than before.
                            if (observer.audioManager.getStreamVolume(STREAM_MUSIC) == 0) {
                                Timber.d("raising vol workaround for atv ");
                                observer.hardIgnoreDown = true;
                                observer.audioManager.setStreamVolume(STREAM_MUSIC, observer.originalVolume, -100);
                                observer.workerHandler.postDelayed(observer.resetHardIgnoreTask, 900L);
                            } else {
                                Timber.d("normal unmute procedure ");
                                observer.hardIgnoreDown = true;
                                observer.workerHandler.postDelayed(observer.resetHardIgnoreTask, 900L);
                                observer.audioManager.setStreamVolume(STREAM_MUSIC, observer.originalVolume, ADJUST_SAME);
                            }
                        } else {
                            Timber.d("normal unmute procedure ");
                            observer.hardIgnoreDown = true;
                            observer.workerHandler.postDelayed(observer.resetHardIgnoreTask, 900L);
                            observer.audioManager.setStreamVolume(STREAM_MUSIC, observer.originalVolume, ADJUST_SAME);
                        }
                        observer.isMuted = false;
                    } else {
                        Timber.d("already at original volume, not doing any unmute procedure");
                    }
                }
            }
        }
    }
}
