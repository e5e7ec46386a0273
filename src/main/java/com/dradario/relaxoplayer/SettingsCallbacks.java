/*
 * Bundles several settings-screen callbacks into one class, with the mode given at construction
 * picking what a preference change or click does. Several modes just raise SettingsActivity's
 * static quickKillHandled flag. Others reset stored refresh state when a guide or playlist source
 * changes, or open the account screen. The scaling hook, back-press handler and permission result
 * callback ignore the mode.
 */
package com.dradario.relaxoplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Format;
import androidx.preference.Preference;

import com.dradario.relaxoplayer.ui.AccountActivity;
import com.daasuu.epf.videoscale.VideoScaleType;
import com.obsez.android.lib.filechooser.ChooserDialog;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import timber.log.Timber;

public final class SettingsCallbacks implements ChooserDialog.OnBackPressedListener, VideoScaleType, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, ActivityResultCallback {
    private final int mode;

    public SettingsCallbacks(final int mode) {
        this.mode = mode;
    }

    @Override
    public final void a(final View view)
    {
        try{
            final Format format;
            format = PlayerActivity.mainPlayer.getVideoFormat();
            float videoProportion;
            // Worked example: a 1920x1080 video gives 1.778, a 1280 wide surface gives 1280 /
            // 1.778 = 720, and 720 / 1280 = 0.5625. The surface width cancels out, so whenever it
            // is non-zero scaleX equals the video's height over its width.
            videoProportion = (float)format.width / format.height;
            final View vv = PlayerActivity.playerView.getVideoSurfaceView();
            Objects.requireNonNull(vv);
            float aRatio = (float)vv.getWidth() / videoProportion;
            final View vv2 = PlayerActivity.playerView.getVideoSurfaceView();
            Objects.requireNonNull(vv2);
            final float scaleX = aRatio / vv2.getWidth();
            Timber.d("displayAspectRatioX " + scaleX);
            // Each call picks at random between no scaling and scaleX, with equal chance.
            PlayerActivity.playerView.setScale(ThreadLocalRandom.current().nextBoolean() ? 1f: scaleX);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onActivityResult(final Object result)
    {
        // The result arrives as a Boolean grant flag and is only logged; nothing else reacts to
        // it.
        final Boolean granted = (Boolean) result;
        if (granted) {
            Timber.d("granted permission", new Object[0]);
        } else {
            Timber.d("not granted permission", new Object[0]);
        }
    }

    @Override
    public final void onBackPressed(final AlertDialog dialog) {
        // Backing out of the file chooser simply cancels its dialog.
        dialog.cancel();
    }

    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
        switch (mode) {
            case 2: {
                Timber.d("new server IP val " + newValue);
                Timber.d("going to need restarting baby preferenceForceServerIp");
                SettingsActivity.quickKillHandled = true;
                break;
            }
            case 3: {
                SettingsActivity.quickKillHandled = true;
                break;
            }
            case 4: {
                Timber.d("EPG val " + newValue);
                // A guide source that differs from the one stored under last_guide sets
                // last_guide_refreshed to -1, and so does having no stored value at all. This
                // method does not write last_guide itself.
                final SharedPreferences prfs = preference.getSharedPreferences();
                final String oldEpg = prfs.getString("last_guide", null);
                if (!newValue.toString().equals(oldEpg)) {
                    Timber.d("new guide data wipes last updated time");
                    prfs.edit().putLong("last_guide_refreshed", -1L).apply();
                }
                break;
            }
            default: {
                Timber.d("M3U val " + newValue);
                final SharedPreferences prfs = preference.getSharedPreferences();
                final String oldPlaylist = prfs.getString("last_playlist", null);
                // In the same way, a playlist that differs from last_playlist, or arrives when
                // none is stored, clears playlist_loaded.
                if (!newValue.toString().equals(oldPlaylist)) {
                    Timber.d("new playlist wipes last updated time");
                    prfs.edit().putBoolean("playlist_loaded", false).apply();
                }
                break;
            }
        }
        // Returning true lets the preference save the new value in every mode.
        return true;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        switch (this.mode) {
            case 6: {
                Timber.d("going to need open other activity");
                final Intent intent = new Intent(preference.getContext(), AccountActivity.class);
                preference.getContext().startActivity(intent);
                break;
            }
            case 7: {
                Timber.d("going to need restarting baby preferenceGlFParty");
                SettingsActivity.quickKillHandled = true;
                break;
            }
            default: {
                Timber.d("going to need restarting baby preferenceAddPlaylist");
                SettingsActivity.quickKillHandled = true;
                break;
            }
        }
        // True tells the preference library that the click was handled.
        return true;
    }
}
