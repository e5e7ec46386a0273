package com.dradario.relaxoplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.ExoPlayer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubtitleFetcherTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (PlayerActivity.mainPlayer != null) {
            PlayerActivity.mainPlayer.release();
            PlayerActivity.mainPlayer = null;
        }
        server.stop(0);
    }

    @Test
    public void subtitleBesideTheVideoIsFoundAndAddedToThePlayingItem() throws Exception {
        // only movie.vtt exists next to the video
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int code = exchange.getRequestURI().getPath().equals("/v/movie.vtt") ? 200 : 404;
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        String video = "http://127.0.0.1:" + server.getAddress().getPort() + "/v/movie.mkv";

        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).get();
        activity.prefs = new Prefs(RuntimeEnvironment.getApplication());
        PlayerActivity.mainPlayer = new ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        PlayerActivity.mainPlayer.setMediaItem(MediaItem.fromUri(video));

        SubtitleFinder finder = new SubtitleFinder(activity, Uri.parse(video));
        Uri srt = finder.buildSubtitleUri("srt");
        Uri vtt = finder.buildSubtitleUri("vtt");
        SubtitleFetcher fetcher = new SubtitleFetcher(activity, new ArrayList<>(Arrays.asList(srt, vtt)));
        fetcher.fetchSubs();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(vtt), fetcher.found);
        assertEquals(vtt, activity.prefs.subtitleUri);
        MediaItem.SubtitleConfiguration subtitle = PlayerActivity.mainPlayer.getCurrentMediaItem()
                .localConfiguration.subtitleConfigurations.get(0);
        assertEquals(vtt, subtitle.uri);
        assertEquals(MimeTypes.TEXT_VTT, subtitle.mimeType);
    }
}
