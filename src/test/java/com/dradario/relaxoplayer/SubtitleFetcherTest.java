/*
 * Checks that when a playlist video has a .vtt file of the same name beside it, the player plays
 * the video with that file as its subtitle track. A local HTTP server on a free port serves the
 * playlist, answers 200 only for the subtitle path, and 404 for anything else. The test then runs
 * the main looper until the activity's preferences hold the subtitle URI and checks the current
 * media item.
 */
package com.dradario.relaxoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubtitleFetcherTest {
    private HttpServer server;
    private PlayerActivity activity;

    /**
     * Finishes the activity and stops the server at once, with no wait for open exchanges.
     */
    @After
    public void tearDown() {
        activity.finish();
        server.stop(0);
    }

    @Test
    public void aVideoWithASubtitleBesideItPlaysWithIt() throws Exception {
        // a playlist of one video, of which only movie.vtt lies beside it
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] playlist = ("#EXTM3U\n#EXTINF:-1,Movie\n" + base + "/v/movie.mkv\n").getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/list.m3u") ? playlist : new byte[0];
            // The playlist gets 200 with its bytes. movie.vtt gets 200 with length -1, which means
            // no body. Every other path, the video included, gets 404.
            exchange.sendResponseHeaders(path.equals("/v/movie.vtt") || body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        AppStarter.setPlaylist(base + "/list.m3u");

        activity = (PlayerActivity) AppStarter.launch().get();
        AppStarter.awaitPlaylist();

        Uri vtt = Uri.parse(base + "/v/movie.vtt");
        // Runs the main looper for up to 10 s until the activity stores the vtt URI as its
        // subtitle URI.
        assertTrue(AppStarter.runMainLooperUntil(10000, () -> vtt.equals(activity.prefs.subtitleUri)));
        // After that the current item must carry the video URI and, as its first subtitle
        // configuration, the vtt URI with the WebVTT MIME type.
        MediaItem.LocalConfiguration playing = PlayerActivity.getPrimePlayer().getCurrentMediaItem().localConfiguration;
        assertEquals(Uri.parse(base + "/v/movie.mkv"), playing.uri);
        assertEquals(vtt, playing.subtitleConfigurations.get(0).uri);
        assertEquals(MimeTypes.TEXT_VTT, playing.subtitleConfigurations.get(0).mimeType);
    }
}
