/*
 * Checks that, with the frameRateMatching preference on, the app asks the window for the display
 * mode whose refresh rate suits the video. The test records a short MPEG-4 clip with JavaCV at
 * 30000/1001 fps and writes a one-entry playlist pointing at it. It then gives the Robolectric
 * display three modes, launches the app through AppStarter, and runs the main looper until the
 * window requests mode 2.
 */
package com.dradario.relaxoplayer;

import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.Display;

import java.io.File;
import java.nio.file.Files;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class MediaInfoRunnableTest {

    @Test
    public void withFrameRateMatchingOnAVideosFrameRatePicksTheDisplayMode() throws Exception {
        // a few frames of video at 30000/1001 fps, the one channel of a playlist
        File clip = File.createTempFile("clip", ".mp4");
        // The clip is 64 x 48 pixels; the blank frame below must have the same size to be
        // recorded.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(clip, 64, 48);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        recorder.setFrameRate(30000.0 / 1001);
        recorder.start();
        // One blank frame of three unsigned-byte channels, recorded ten times to make the clip.
        Frame frame = new Frame(64, 48, Frame.DEPTH_UBYTE, 3);
        for (int i = 0; i < 10; i++) {
            recorder.record(frame);
        }
        // stop finishes writing the container so the file can be opened later; release frees the
        // recorder's native resources.
        recorder.stop();
        recorder.release();
        File playlist = File.createTempFile("clip", ".m3u");
        // The playlist entry is a file: URI from Uri.fromFile, so the player reads the clip
        // straight from disk.
        Files.writeString(playlist.toPath(), "#EXTM3U\n#EXTINF:-1,Clip\n" + Uri.fromFile(clip) + "\n");

        Display display = ShadowDisplay.getDefaultDisplay();
        // Every mode reuses the current physical size, so only the refresh rate differs between
        // them.
        int w = display.getMode().getPhysicalWidth(), h = display.getMode().getPhysicalHeight();
        // 60 Hz now; 59.94 Hz is a whole multiple of 29.97, 60 Hz is not
        ShadowDisplayManager.setSupportedModes(display.getDisplayId(),
                new Display.Mode(1, w, h, 60f), new Display.Mode(2, w, h, 59.94f), new Display.Mode(3, w, h, 50f));
        // The playlist and preference are set before launch so the started activity sees both.
        AppStarter.setPlaylist(playlist.toURI().toString());
        AppStarter.setPrefs("frameRateMatching", true);

        PlayerActivity activity = (PlayerActivity) AppStarter.launch().get();
        AppStarter.awaitPlaylist();

        // Polls the window attributes for up to 15000 ms of looper time instead of checking once,
        // because the mode is set some time after launch.
        assertTrue(AppStarter.runMainLooperUntil(15000, () -> activity.getWindow().getAttributes().preferredDisplayModeId == 2));
        activity.finish();
    }
}
