package com.dradario.relaxoplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;

import java.io.File;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaInfoRunnableTest {

    @Test
    public void probedNtscFrameRatePicksTheMatchingDisplayMode() throws Exception {
        // a few frames of video at 30000/1001 fps
        File clip = File.createTempFile("clip", ".mp4");
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(clip, 64, 48);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        recorder.setFrameRate(30000.0 / 1001);
        recorder.start();
        Frame frame = new Frame(64, 48, Frame.DEPTH_UBYTE, 3);
        for (int i = 0; i < 10; i++) {
            recorder.record(frame);
        }
        recorder.stop();
        recorder.release();

        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class);
        PlayerActivity activity = controller.get();
        activity.getWindow().getDecorView();
        controller.visible();
        Display display = activity.getWindow().getDecorView().getDisplay();
        int w = display.getMode().getPhysicalWidth(), h = display.getMode().getPhysicalHeight();
        // 60 Hz now; 59.94 Hz is a whole multiple of 29.97, 60 Hz is not
        ShadowDisplayManager.setSupportedModes(display.getDisplayId(),
                new Display.Mode(1, w, h, 60f), new Display.Mode(2, w, h, 59.94f), new Display.Mode(3, w, h, 50f));

        new MediaInfoRunnable(activity, Uri.fromFile(clip), true, 0).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, activity.getWindow().getAttributes().preferredDisplayModeId);
    }
}
