/*
 * Starts PlayerActivity against saved settings that point at a test M3U resource and a GuideServer
 * guide, then checks what its PlaylistListManagerImpl gathered. The checks cover groups, names,
 * now and next programmes, favourites and the first two channel slots. A second test runs
 * refreshEpgIfStale with a last guide attempt dated in the future and checks that the saved
 * playlist setting is unchanged.
 */
package com.dradario.relaxoplayer.skiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dradario.relaxoplayer.PlayerActivity;
import com.dradario.relaxoplayer.skiptv.manager.PlaylistListManagerImpl;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoadTest {

    static final String NEWS1 = "http://127.0.0.1:8089/news1.ts";
    static final String NEWS2 = "http://127.0.0.1:8089/news2.ts";
    static final String FILMS1 = "http://127.0.0.1:8089/films1.ts";
    static final String NOGROUP = "http://127.0.0.1:8089/nogroup.ts";

    @Test
    public void loadsTheSavedPlaylistWithGroupsAndEachChannelsNowAndNext() throws Exception {
        // The guide's times are relative to now, so its programmes are current whenever the test
        // runs.
        try (GuideServer guide = new GuideServer("/guides/around-now.xml", "/guide.xml.gz")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            // commit writes at once, so the activity reads these values during setup.
            prefs.edit()
                    .putString("last_playlist", new File(getClass().getResource("/playlists/local-channels.m3u").toURI()).toURI().toString())
                    .putString("last_guide", guide.url("/guide.xml.gz"))
                    .putStringSet("favourite_channels", Set.of("news.two"))
                    .commit();

            // the start loads the saved playlist and guide
            Robolectric.buildActivity(PlayerActivity.class).setup();
            PlaylistListManagerImpl manager = PlayerActivity.movementMenu.getPlaylistListManager();
            // Waits at most 400 rounds of main-looper idling and a 50 ms real sleep, about 20 s.
            // The wait ends once channel URLs exist and the feed task has stopped.
            for (int i = 0; i < 400 && (manager.playlistInfo.channelUrls.isEmpty() || manager.getFeedTaskRunning()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }

            // the entry without a URL stays in its group under an empty key
            assertEquals(Map.of("News", List.of(NEWS1, NEWS2, ""), "Films", List.of(FILMS1), "Misc Channel(s)", List.of(NOGROUP)),
                    manager.playlistInfo.groupChannels);
            // The stored tvg name keeps its leading number.
            assertEquals("1 News One", manager.playlistInfo.tvgNames.get(NEWS1));
            // The assertions read each channel's current programme from headers and its next one
            // from userAgents.
            assertEquals("Morning Report", manager.playlistInfo.headers.get(NEWS1));
            assertEquals("Weather Hour", manager.playlistInfo.userAgents.get(NEWS1));
            assertEquals("Market Watch", manager.playlistInfo.headers.get(NEWS2));
            assertEquals("Sports Desk", manager.playlistInfo.userAgents.get(NEWS2));
            assertEquals("The Long Film", manager.playlistInfo.headers.get(FILMS1));
            assertEquals("The Next Film", manager.playlistInfo.userAgents.get(FILMS1));
            // no tvg-id: no guide; the programme of the channel the playlist lacks reaches no one
            assertNull(manager.playlistInfo.headers.get(NOGROUP));
            assertFalse(manager.playlistInfo.headers.containsValue("Nobody Watches"));
            // favourites saved as settings are read back
            assertEquals(Boolean.TRUE, manager.waypointManager.pinnedUrls.get("news.two"));
            // The first channel becomes the saved mediaUri and the second fills slot B.
            assertEquals(NEWS1, prefs.getString("mediaUri", null));
            assertEquals(NEWS2, String.valueOf(PlayerActivity.channelUris[1]));
        }
    }

    @Test
    public void aGuideAttemptTimeAheadOfTheClockKeepsTheSavedPlaylist() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The guide was refreshed an hour ago and repushed a minute ago, but the last attempt lies
        // an hour ahead of the clock.
        long now = System.currentTimeMillis();
        prefs.edit().putString("last_playlist", "http://127.0.0.1:8089/list.m3u").putString("last_guide", "http://127.0.0.1:8089/guide.xml")
                .putLong("last_guide_refreshed", now - 3_600_000L).putLong("last_guide_attempt", now + 3_600_000L)
                .putLong("last_guide_repushed", now - 60_000L).commit();

        // Runs on a fresh manager built on the application context.
        new PlaylistListManagerImpl(RuntimeEnvironment.getApplication()).refreshEpgIfStale();
        assertEquals("http://127.0.0.1:8089/list.m3u", prefs.getString("last_playlist", null));
    }
}
