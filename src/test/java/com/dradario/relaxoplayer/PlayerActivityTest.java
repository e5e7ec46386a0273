package com.dradario.relaxoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The launcher activity under the app's own application (TreePlayer, with Hilt). */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Local URLs that no server answers; only the URI values matter.
     */
    static final String ONE = "http://127.0.0.1:8089/one.ts";
    static final String TWO = "http://127.0.0.1:8089/two.ts";
    static final String THREE = "http://127.0.0.1:8089/three.ts";

    @Rule
    public final AppStarter.Started started = new AppStarter.Started();

    @Test
    public void aLoadedPlaylistPlaysItsFirstChannelInSlotAAndNextMovesToSlotB() throws Exception {
        assertNotNull(started.activity.switchButton);
        assertTrue(started.activity.getApplication() instanceof TreePlayer);
        // what the playlist manager does once the playlist is read: the first channel becomes the
        // saved mediaUri, the next two go to the listener
        PreferenceManager.getDefaultSharedPreferences(started.activity).edit().putString("mediaUri", ONE).commit();
        // commit, unlike apply, writes at once, so the value is stored before the looper runs.
        started.activity.movementButtonListener.setNextPlays(TWO, THREE);
        AppStarter.runMainLooper(200);

        // The same player holds slot A now and slot B after skipToNext, as the later assertions
        // show.
        ExoPlayer prime = PlayerActivity.secondPlayer;
        assertEquals(Uri.parse(ONE), prime.getCurrentMediaItem().localConfiguration.uri);
        // prepared: it left the idle state, or tried and failed (nothing serves the URL)
        assertTrue(prime.getPlaybackState() != Player.STATE_IDLE || prime.getPlayerError() != null);
        assertEquals(Uri.parse(TWO), PlayerActivity.channelUris[1]);
        assertEquals(Uri.parse(THREE), PlayerActivity.channelUris[2]);

        started.activity.skipToNext();
        AppStarter.runMainLooper(100);

        assertEquals(Uri.parse(TWO), prime.getCurrentMediaItem().localConfiguration.uri);
        assertEquals(1, PlayerActivity.activePlayerIndex);
    }

    @Test
    public void aSubtitleFileChosenInThePickerPlaysWithTheChannel() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(started.activity).edit().putString("mediaUri", ONE).commit();
        started.activity.movementButtonListener.setNextPlays(TWO, THREE);
        AppStarter.runMainLooper(200);

        // The shadow catches the activity the picker starts, and receiveResult hands back an OK
        // result carrying the chosen URI, standing in for a user's pick.
        started.activity.openSubtitlePicker(Uri.parse(ONE));
        ShadowActivity shadow = shadowOf(started.activity);
        Uri chosen = Uri.parse("http://127.0.0.1:8089/one.srt");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(chosen));
        AppStarter.runMainLooper(100);

        // The chosen URI is saved in prefs and becomes the item's first subtitle configuration,
        // while the item's own URI stays ONE.
        assertEquals(chosen, started.activity.prefs.subtitleUri);
        MediaItem.LocalConfiguration playing = PlayerActivity.secondPlayer.getCurrentMediaItem().localConfiguration;
        assertEquals(Uri.parse(ONE), playing.uri);
        assertEquals(chosen, playing.subtitleConfigurations.get(0).uri);
    }
}
