package com.dradario.relaxoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.media3.ui.TimeBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The main screen's views and the jobs that run through them, from the launched activity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w640dp-h360dp-land")
public class PlayerScreenTest {
    PlayerActivity activity;

    @Before
    public void launch() throws Exception {
        activity = (PlayerActivity) AppStarter.launch().get();
    }

    @After
    public void finish() {
        activity.finish();
    }

    static TextView message(CustomPlayerView view) {
        return view.findViewById(androidx.media3.ui.R.id.exo_error_message);
    }

    @Test
    public void playerViewShowsWithItsControlBarWhichHidesAfterItsTimeout() throws Exception {
        CustomPlayerView view = PlayerActivity.playerView;
        assertNotNull(view);
        assertSame(view, activity.findViewById(R.id.playerView));
        StyledPlayerControlView controls = view.findViewById(androidx.media3.ui.R.id.exo_controller);
        assertTrue(controls.findViewById(androidx.media3.ui.R.id.exo_progress) instanceof CustomDefaultTimeBar);
        controls.movementButton.performClick();
        assertTrue(controls.movementWindow.isShowing());
        assertSame(controls.menuAdapter, controls.movementView.getAdapter());
        controls.movementWindow.dismiss();

        view.showController();
        AppStarter.runMainLooper(500);
        assertTrue(controls.isVisible());
        assertEquals(StyledPlayerControlViewLayoutManager.UX_STATE_ALL_VISIBLE, controls.layoutManager.uxState);
        // main bar first: only the progress bar is left
        AppStarter.runMainLooper(view.getControllerShowTimeoutMs() + 500);
        assertEquals(StyledPlayerControlViewLayoutManager.UX_STATE_ONLY_PROGRESS_VISIBLE, controls.layoutManager.uxState);
        assertTrue(controls.isVisible());
        assertFalse(view.isControllerFullyVisible());
        // 2 s later the progress bar, then the view itself
        AppStarter.runMainLooper(2500);
        assertFalse(controls.isVisible());
        assertEquals(StyledPlayerControlViewLayoutManager.UX_STATE_NONE_VISIBLE, controls.layoutManager.uxState);
    }

    @Test
    public void smallControlBarGoesMinimalAndTheOverflowButtonSlidesTheExtraBarIn() throws Exception {
        CustomPlayerView view = PlayerActivity.playerView;
        StyledPlayerControlView controls = view.findViewById(androidx.media3.ui.R.id.exo_controller);
        StyledPlayerControlViewLayoutManager manager = controls.layoutManager;
        view.showController();
        AppStarter.runMainLooper(300);
        assertFalse(manager.isMinimalMode);

        view.getLayoutParams().width = 120;
        view.getLayoutParams().height = 90;
        view.requestLayout();
        AppStarter.runMainLooper(100);
        assertTrue(manager.isMinimalMode);
        assertEquals(View.INVISIBLE, manager.bottomBar.getVisibility());
        assertEquals(View.VISIBLE, manager.minimalControls.getVisibility());

        view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        view.requestLayout();
        AppStarter.runMainLooper(100);
        assertFalse(manager.isMinimalMode);
        assertEquals(View.VISIBLE, manager.bottomBar.getVisibility());

        controls.findViewById(androidx.media3.ui.R.id.exo_overflow_show).performClick();
        AppStarter.runMainLooper(500);
        assertEquals(View.VISIBLE, manager.extraControlsScrollView.getVisibility());
        assertEquals(View.INVISIBLE, manager.basicControls.getVisibility());
        controls.findViewById(androidx.media3.ui.R.id.exo_overflow_hide).performClick();
        AppStarter.runMainLooper(500);
        assertEquals(View.INVISIBLE, manager.extraControlsScrollView.getVisibility());
        assertEquals(View.VISIBLE, manager.basicControls.getVisibility());
    }

    @Test
    public void timeBarTakesOnlyPressesNearItsScrubber() throws Exception {
        StyledPlayerControlView controls = PlayerActivity.playerView.findViewById(androidx.media3.ui.R.id.exo_controller);
        PlayerActivity.playerView.showController();
        AppStarter.runMainLooper(300);
        CustomDefaultTimeBar timeBar = (CustomDefaultTimeBar) controls.layoutManager.timeBar;
        float y = timeBar.getHeight() / 2f;
        MotionEvent far = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, timeBar.scrubberRect.right + Utils.dpToPx(100), y, 0);
        assertTrue(timeBar.onTouchEvent(far));
        assertFalse(timeBar.scrubbing);
        MotionEvent near = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, timeBar.scrubberRect.right + Utils.dpToPx(10), y, 0);
        timeBar.onTouchEvent(near);
        assertTrue(timeBar.scrubbing);
    }

    @Test
    public void postedErrorMessageShowsOnTheVideoWithItsIconThenClears() throws Exception {
        CustomPlayerView view = PlayerActivity.playerView;
        activity.handler.post(new ErrorMessageRunnable("JOLTING YOU NOW", 0));
        AppStarter.runMainLooper(100);
        assertEquals(View.VISIBLE, message(view).getVisibility());
        assertEquals("JOLTING YOU NOW", message(view).getText().toString());
        assertEquals(View.VISIBLE, view.messageIcon.getVisibility());

        activity.handler.post(new ErrorMessageRunnable("5", 1));
        AppStarter.runMainLooper(100);
        assertEquals("+5 \nLogo Detection Respite", message(view).getText().toString());
        assertEquals(View.GONE, view.messageIcon.getVisibility());

        AppStarter.runMainLooper(CustomPlayerView.MESSAGE_TIMEOUT_MS);
        assertEquals(View.GONE, message(view).getVisibility());

        // the player actions' messages: 16 with the respite icon, 11 clears the message at once
        activity.handler.post(new PlayerActionTask(16));
        AppStarter.runMainLooper(100);
        assertEquals("End Programme Protection", message(view).getText().toString());
        assertEquals(View.VISIBLE, view.messageIcon.getVisibility());
        activity.handler.post(new PlayerActionTask(11));
        AppStarter.runMainLooper(100);
        assertEquals(View.GONE, message(view).getVisibility());
        assertEquals(View.GONE, view.messageIcon.getVisibility());
    }

    @Test
    public void mediaControlBroadcastPausesAndResumesThePrimePlayer() throws Exception {
        PlayerActivity.getPrimePlayer().play();
        Intent pause = new Intent("media_control").setPackage(activity.getPackageName()).putExtra("control_type", 2);
        activity.sendBroadcast(pause);
        AppStarter.runMainLooper(100);
        assertFalse(PlayerActivity.getPrimePlayer().getPlayWhenReady());

        activity.sendBroadcast(new Intent("media_control").setPackage(activity.getPackageName()).putExtra("control_type", 1));
        AppStarter.runMainLooper(100);
        assertTrue(PlayerActivity.getPrimePlayer().getPlayWhenReady());
        // no control_type: ignored
        activity.sendBroadcast(new Intent("media_control").setPackage(activity.getPackageName()));
        AppStarter.runMainLooper(100);
        assertTrue(PlayerActivity.getPrimePlayer().getPlayWhenReady());
    }

    @Test
    public void labelTasksSetTheDurationAndAdvertLabels() throws Exception {
        activity.handler.post(new StatusLabelTask(activity, "ADVERT 0:30", 2));
        activity.handler.post(new ElapsedLabelTask(activity, 500L, "0:00"));
        AppStarter.runMainLooper(100);
        assertEquals("ADVERT 0:30", activity.durationText.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.ad_red), activity.durationText.getCurrentTextColor());
        assertEquals("", activity.adBlockedText.getText().toString());

        // an unknown colour index keeps the colour and still sets the text
        activity.handler.post(new StatusLabelTask(activity, "LIVE", 9));
        activity.handler.post(new ElapsedLabelTask(activity, 4000L, "0:04 blocked"));
        AppStarter.runMainLooper(100);
        assertEquals("LIVE", activity.durationText.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.ad_red), activity.durationText.getCurrentTextColor());
        assertEquals("0:04 blocked", activity.adBlockedText.getText().toString());
    }

    @Test
    public void infoOverlayShowsTitleStatusAndDetailAndHidesTheProgress() throws Exception {
        activity.progressView.setVisibility(View.VISIBLE);
        PlayerActivity.timerCycle = 7;
        activity.handler.post(new OverlayTextUpdater(activity, true, new String[]{"News One", "Muted", "Advert break"}, true, 15L));
        AppStarter.runMainLooper(100);
        assertEquals(View.VISIBLE, activity.overlayView.getVisibility());
        assertEquals(View.GONE, activity.overlayTopView.getVisibility());
        assertEquals("News One", activity.titleText.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.bedrock_highlight_muted), activity.titleText.getCurrentTextColor());
        // cycle 7 % 4 == 3: "in"
        assertEquals("Muted in 15 mins", activity.statusText.getText().toString());
        assertEquals("Advert break", activity.detailText.getText().toString());
        assertEquals(View.GONE, activity.progressView.getVisibility());

        PlayerActivity.timerCycle = 1;
        activity.handler.post(new OverlayTextUpdater(activity, false, new String[]{"News One", "Muted", ""}, false, 15L));
        AppStarter.runMainLooper(100);
        assertEquals("Muted for 15 mins", activity.statusText.getText().toString());
        activity.handler.post(new OverlayTextUpdater(activity, false, new String[]{"News One", "Live", ""}, false, 0L));
        AppStarter.runMainLooper(100);
        assertEquals("Live", activity.statusText.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.white), activity.titleText.getCurrentTextColor());
    }

    @Test
    public void primaryHighlightFollowsTheCurrentSlot() throws Exception {
        PlayerActivity.currentMediaIndex = 1;
        activity.handler.post(new PrimaryButtonHighlightTask(activity));
        AppStarter.runMainLooper(100);
        TextView b = activity.topBar.findViewById(R.id.primary_b);
        assertEquals(ContextCompat.getColor(activity, R.color.bedrock_highlight_torq), b.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.bedrock_highlight_torq), activity.epgB1Text.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.white), activity.epg1Text.getCurrentTextColor());

        PlayerActivity.currentMediaIndex = 0;
        activity.handler.post(new PrimaryButtonHighlightTask(activity));
        AppStarter.runMainLooper(100);
        assertEquals(ContextCompat.getColor(activity, R.color.bedrock_highlight), b.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.bedrock_highlight_torq), activity.epg1Text.getCurrentTextColor());
    }

    @Test
    public void volumeObserverKeepsTheUsersLevelAndIgnoresTheAppsOwnWrites() throws Exception {
        SettingsContentObserver observer = activity.settingsObserver;
        AudioManager audio = (AudioManager) activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        AppStarter.runMainLooper(100);
        assertEquals(7, observer.originalVolume);
        assertFalse(observer.isMuted);

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        AppStarter.runMainLooper(100);
        assertTrue(observer.isMuted);
        assertEquals(7, observer.originalVolume);

        // the app's own write while hardIgnoreDown is up is not the user's level
        observer.hardIgnoreDown = true;
        observer.workerHandler.postDelayed(observer.resetHardIgnoreTask, 900L);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        AppStarter.runMainLooper(1000);
        assertEquals(7, observer.originalVolume);
        assertTrue(observer.isMuted);
        assertFalse(observer.hardIgnoreDown);
    }
    @Test
    public void tunnelingDialogChoicesSetAndStoreTheTunnelingPreference() throws Exception {
        new PlayerDialogClickListener(activity, 6).onClick(null, 0);
        AppStarter.runMainLooper(100);
        assertTrue(activity.prefs.tunneling);
        assertTrue(activity.prefs.sharedPreferences.getBoolean("tunneling", false));

        new PlayerDialogClickListener(activity, 7).onClick(null, 0);
        AppStarter.runMainLooper(100);
        assertFalse(activity.prefs.tunneling);
        assertFalse(activity.prefs.sharedPreferences.getBoolean("tunneling", true));
    }
}
