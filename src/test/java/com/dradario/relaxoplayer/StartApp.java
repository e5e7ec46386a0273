package com.dradario.relaxoplayer;

import android.app.Activity;

import java.io.File;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -B -o test -Dtest=StartApp -Dplaylist=file:///path/to/list.m3u` launches the
 * app, lets it run a few seconds, prints the window's view tree and saves target/start/window.png.
 * Not a test of its own (surefire's default names leave it out); without -Dplaylist it does nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartApp {
    @Test
    public void start() throws Exception {
        String playlist = System.getProperty("playlist");
        Assume.assumeTrue("give the playlist with -Dplaylist=...", playlist != null && !playlist.isEmpty());
        AppStarter.setPlaylist(playlist);
        // the cloud advert detector (when audioSiphonToggle is on) talks to this machine only
        AppStarter.setPrefs("pref_aj_host", System.getProperty("ajHost", "127.0.0.1"));
        Activity activity = AppStarter.launch().get();
        AppStarter.runMainLooper(Long.getLong("seconds", 4L) * 1000L);
        System.out.println("Activity: " + activity.getClass().getName());
        if (PlayerActivity.secondPlayer != null && PlayerActivity.secondPlayer.getCurrentMediaItem() != null) {
            System.out.println("Playing: " + PlayerActivity.secondPlayer.getCurrentMediaItem().localConfiguration.uri
                    + " (state " + PlayerActivity.secondPlayer.getPlaybackState() + ")");
        }
        System.out.print(AppStarter.viewTree(activity.getWindow().getDecorView()));
        File png = AppStarter.savePng(activity, new File("target/start/window.png"));
        System.out.println("Window saved: " + png.getAbsolutePath());
    }
}
