package com.dradario.relaxoplayer;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;



import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import com.dradario.relaxoplayer.skiptv.GuideServer;
import com.dradario.relaxoplayer.skiptv.manager.PlaylistListManagerImpl;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does: the manifest's application (Robolectric builds it), then
 * the launcher activity through create, start, resume and visible.
 */
final class AppStarter {
    private AppStarter() {
    }

    /** Stores the playlist's location as the `last_playlist` setting, as Settings would. */
    static void setPlaylist(String location) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("last_playlist", location).commit();
    }

    /** Stores a test playlist (a resource) and a guide address as `last_playlist` and `last_guide`. */
    static void setPlaylistAndGuide(String playlistResource, String guideUrl) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("last_playlist", new File(AppStarter.class.getResource(playlistResource).toURI()).toURI().toString())
                .putString("last_guide", guideUrl).commit();
    }

    /** The app started the StartApp way for each test, and finished after it. */
    public static class Started extends ExternalResource {
        PlayerActivity activity;

        @Override
        protected void before() throws Throwable {
            activity = (PlayerActivity) launch().get();
        }

        @Override
        protected void after() {
            activity.finish();
        }
    }

    /**
     * A test rule: the app started with the test playlist (two groups and a channel without one)
     * and its guide served on this machine; afterwards the activity finishes and the server stops.
     */
    public static final class StartedWithGuide extends Started {
        GuideServer guide;

        @Override
        protected void before() throws Throwable {
            guide = new GuideServer("/guides/around-now.xml", "/guide.xml.gz");
            restart();
        }

        /** Starts the app (again) with the playlist and guide and lets it read them. */
        PlayerActivity restart() throws Exception {
            setPlaylistAndGuide("/playlists/local-channels.m3u", guide.url("/guide.xml.gz"));
            activity = (PlayerActivity) launch().get();
            awaitPlaylist();
            return activity;
        }

        @Override
        protected void after() {
            super.after();
            guide.close();
        }
    }

    /** Lets the started app read its playlist and guide (at most about 20 s). */
    static void awaitPlaylist() throws InterruptedException {
        PlaylistListManagerImpl manager = PlayerActivity.movementMenu.getPlaylistListManager();
        for (int i = 0; i < 400 && (manager.playlistInfo.channelUrls.isEmpty() || manager.getFeedTaskRunning()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        runMainLooper(100);
    }

    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch);
        return controller.create().start().resume().visible();
    }

    /**
     * Starts the app again as a new process would after the last one ended: its activity is
     * destroyed and PlayerActivity's statics that a run changes are as a fresh class has them.
     */
    static ActivityController<? extends Activity> relaunch(ActivityController<? extends Activity> last) throws ClassNotFoundException {
        last.pause().stop().destroy();
        PlayerActivity.channelUris = new android.net.Uri[3];
        PlayerActivity.currentChannelName = PlayerActivity.currResourceName = null;
        PlayerActivity.lastSentTag = "";
        PlayerActivity.logoResurrected = PlayerActivity.logoMatchActive = PlayerActivity.isSearching = false;
        PlayerActivity.advertActive = PlayerActivity.advertNotOver = PlayerActivity.adEverOver = PlayerActivity.advertCloud = false;
        return launch();
    }

    /** Stores settings the way the settings screen would (before launch()). */
    static void setPrefs(Object... keysAndValues) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) {
                editor.putBoolean((String) keysAndValues[i], (Boolean) value);
            } else {
                editor.putString((String) keysAndValues[i], (String) value);
            }
        }
        editor.commit();
    }

    /** Creates the service as Android would and hands its binder to the app's bindService calls. */
    static <T extends Service> ServiceController<T> serveBoundService(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        IBinder binder = controller.get().onBind(new Intent(app, serviceClass));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), binder);
        return controller;
    }

    /**
     * Runs the main looper, about in step with the wall clock, until the condition holds (other
     * threads work meanwhile) or about the given time is up; returns the condition.
     */
    static boolean runMainLooperUntil(long millis, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100) {
            runMainLooper(100);
            Thread.sleep(80);
        }
        return condition.getAsBoolean();
    }

    /** Lets the main looper (and the threads it waits on) run for about the given time. */
    static void runMainLooper(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One line a view: class, id, text, visibility; children indented. */
    static String viewTree(View view) {
        StringBuilder out = new StringBuilder();
        appendView(out, view, 0);
        return out.toString();
    }

    private static void appendView(StringBuilder out, View view, int depth) {
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        out.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" id=").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                out.append(" id=").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" text=\"").append(((TextView) view).getText()).append('"');
        }
        int visibility = view.getVisibility();
        out.append(visibility == View.VISIBLE ? " VISIBLE" : visibility == View.INVISIBLE ? " INVISIBLE" : " GONE").append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendView(out, group.getChildAt(i), depth + 1);
            }
        }
    }

    /** Draws the window's decor view into a PNG. */
    static File savePng(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
