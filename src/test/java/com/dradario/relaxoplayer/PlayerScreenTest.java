/*
 * Robolectric tests that drive the launched player activity's views and the tasks posted to its
 * handler, then check what shows on screen, in the player and in the stored preferences. Each test
 * reaches the activity through the started rule and shared static fields of PlayerActivity such as
 * playerView, timerCycle and currentMediaIndex. Posted tasks, broadcasts and controller timeouts
 * only take effect once AppStarter.runMainLooper advances the main looper. So every action is
 * followed by a looper run before its assertions. The fixed landscape 640x360 dp qualifier gives
 * the player view a full-size layout until a test shrinks it.
 */
package com.dradario.relaxoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The main screen's views and the jobs that run through them, from the launched activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class PlayerScreenTest {
    /**
     * Gives each test an already started activity as started.activity, whose handler, views and
     * preferences the tests work through.
     */
    @Rule
    public final AppStarter.Started started = new AppStarter.Started();

    /**
     * Looks the view up again on every call, so each assertion sees the message view's current
     * text and visibility.
     */
    static TextView message(CustomPlayerView view) {
        return view.findViewById(androidx.media3.ui.R.id.exo_error_message);
    }

    @Test
    public void playerViewShowsWithItsControlBarWhichHidesAfterItsTimeout() throws Exception {
        // The static playerView must be the same instance the activity's layout holds under
        // R.id.playerView, or the later view checks would test a detached view.
        CustomPlayerView view = PlayerActivity.playerView;
        assertNotNull(view);
        assertSame(view, started.activity.findViewById(R.id.playerView));
        StyledPlayerControlView controls = view.findViewById(androidx.media3.ui.R.id.exo_controller);
        // The timeBarTakesOnlyPressesNearItsScrubber test casts the progress view to
        // CustomDefaultTimeBar, so this check guards that cast.
        assertTrue(controls.findViewById(androidx.media3.ui.R.id.exo_progress) instanceof CustomDefaultTimeBar);
        // Clicking the movement button opens its popup, whose list must be backed by the control
        // view's own menuAdapter; the popup is dismissed so it does not cover the visibility
        // checks that follow.
        controls.movementButton.performClick();
        assertTrue(controls.movementWindow.isShowing());
        assertSame(controls.menuAdapter, controls.movementView.getAdapter());
        controls.movementWindow.dismiss();

        view.showController();
        // 500 ms lets the show animation finish, so uxState has settled at all-visible.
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
        // The full 640x360 dp layout must start outside minimal mode, or the shrink below would
        // prove nothing.
        assertFalse(manager.isMinimalMode);

        // 120x90 px is small enough to push the layout manager into minimal mode. The layout
        // params are changed in place, so requestLayout is needed to make the new size take effect
        // in the 100 ms looper run.
        view.getLayoutParams().width = 120;
        view.getLayoutParams().height = 90;
        view.requestLayout();
        AppStarter.runMainLooper(100);
        assertTrue(manager.isMinimalMode);
        assertEquals(View.INVISIBLE, manager.bottomBar.getVisibility());
        assertEquals(View.VISIBLE, manager.minimalControls.getVisibility());

        // Restoring MATCH_PARENT brings back the full bottom bar, so the overflow buttons below
        // are tested in the normal layout.
        view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        view.requestLayout();
        AppStarter.runMainLooper(100);
        assertFalse(manager.isMinimalMode);
        assertEquals(View.VISIBLE, manager.bottomBar.getVisibility());

        // Show swaps the basic controls for the extra controls' scroll view, and hide swaps them
        // back; each click gets 500 ms so the slide animation ends before the visibilities are
        // read.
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
        // The time bar must be laid out, so the controller is shown and the looper run first;
        // otherwise getHeight and scrubberRect would not hold real values.
        CustomDefaultTimeBar timeBar = (CustomDefaultTimeBar) controls.layoutManager.timeBar;
        // Both presses use the bar's vertical middle, so only their horizontal distance from the
        // scrubber differs.
        float y = timeBar.getHeight() / 2f;
        // A press 100 dp right of the scrubber's right edge is still consumed (onTouchEvent
        // returns true), but scrubbing must not begin.
        MotionEvent far = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, timeBar.scrubberRect.right + Utils.dpToPx(100), y, 0);
        assertTrue(timeBar.onTouchEvent(far));
        assertFalse(timeBar.scrubbing);
        // A press 10 dp from the scrubber starts scrubbing, so the accepted distance lies
        // somewhere between 10 and 100 dp.
        MotionEvent near = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, timeBar.scrubberRect.right + Utils.dpToPx(10), y, 0);
        timeBar.onTouchEvent(near);
        assertTrue(timeBar.scrubbing);
    }

    @Test
    public void postedErrorMessageShowsOnTheVideoWithItsIconThenClears() throws Exception {
        CustomPlayerView view = PlayerActivity.playerView;
        // Mode 0 shows the given text as it stands, together with the message icon.
        started.activity.handler.post(new ErrorMessageRunnable("JOLTING YOU NOW", 0));
        AppStarter.runMainLooper(100);
        assertEquals(View.VISIBLE, message(view).getVisibility());
        assertEquals("JOLTING YOU NOW", message(view).getText().toString());
        assertEquals(View.VISIBLE, view.messageIcon.getVisibility());

        // Mode 1 turns the text "5" into "+5 \nLogo Detection Respite" and hides the icon.
        started.activity.handler.post(new ErrorMessageRunnable("5", 1));
        AppStarter.runMainLooper(100);
        assertEquals("+5 \nLogo Detection Respite", message(view).getText().toString());
        assertEquals(View.GONE, view.messageIcon.getVisibility());

        // After a further MESSAGE_TIMEOUT_MS the message is hidden without any new post.
        AppStarter.runMainLooper(CustomPlayerView.MESSAGE_TIMEOUT_MS);
        assertEquals(View.GONE, message(view).getVisibility());

        // the player actions' messages: 16 with the respite icon, 11 clears the message at once
        started.activity.handler.post(new PlayerActionTask(16));
        // Action 16 shows its fixed text with the icon visible again.
        AppStarter.runMainLooper(100);
        assertEquals("End Programme Protection", message(view).getText().toString());
        assertEquals(View.VISIBLE, view.messageIcon.getVisibility());
        // Action 11 hides both the message and the icon within the 100 ms run, without waiting for
        // the timeout.
        started.activity.handler.post(new PlayerActionTask(11));
        AppStarter.runMainLooper(100);
        assertEquals(View.GONE, message(view).getVisibility());
        assertEquals(View.GONE, view.messageIcon.getVisibility());
    }

    @Test
    public void mediaControlBroadcastPausesAndResumesThePrimePlayer() throws Exception {
        // The broadcasts use the "media_control" action with the app's own package set, so they
        // reach the activity's receiver; control_type 2 must pause (playWhenReady false) and 1
        // must resume it.
        PlayerActivity.getPrimePlayer().play();
        Intent pause = new Intent("media_control").setPackage(started.activity.getPackageName()).putExtra("control_type", 2);
        started.activity.sendBroadcast(pause);
        AppStarter.runMainLooper(100);
        assertFalse(PlayerActivity.getPrimePlayer().getPlayWhenReady());

        started.activity.sendBroadcast(new Intent("media_control").setPackage(started.activity.getPackageName()).putExtra("control_type", 1));
        AppStarter.runMainLooper(100);
        assertTrue(PlayerActivity.getPrimePlayer().getPlayWhenReady());
        // no control_type: ignored
        started.activity.sendBroadcast(new Intent("media_control").setPackage(started.activity.getPackageName()));
        // With no control_type extra, playWhenReady stays as the resume left it.
        AppStarter.runMainLooper(100);
        assertTrue(PlayerActivity.getPrimePlayer().getPlayWhenReady());
    }

    @Test
    public void labelTasksSetTheDurationAndAdvertLabels() throws Exception {
        // StatusLabelTask's third argument picks the colour: index 2 gives ad_red on durationText.
        // ElapsedLabelTask with 500 ms and "0:00" leaves adBlockedText empty.
        started.activity.handler.post(new StatusLabelTask(started.activity, "ADVERT 0:30", 2));
        started.activity.handler.post(new ElapsedLabelTask(started.activity, 500L, "0:00"));
        AppStarter.runMainLooper(100);
        assertEquals("ADVERT 0:30", started.activity.durationText.getText().toString());
        assertEquals(ContextCompat.getColor(started.activity, R.color.ad_red), started.activity.durationText.getCurrentTextColor());
        assertEquals("", started.activity.adBlockedText.getText().toString());

        // an unknown colour index keeps the colour and still sets the text
        started.activity.handler.post(new StatusLabelTask(started.activity, "LIVE", 9));
        // With 4000 ms the given text "0:04 blocked" does appear on adBlockedText. The earlier 500
        // ms call left that label empty.
        started.activity.handler.post(new ElapsedLabelTask(started.activity, 4000L, "0:04 blocked"));
        AppStarter.runMainLooper(100);
        assertEquals("LIVE", started.activity.durationText.getText().toString());
        assertEquals(ContextCompat.getColor(started.activity, R.color.ad_red), started.activity.durationText.getCurrentTextColor());
        assertEquals("0:04 blocked", started.activity.adBlockedText.getText().toString());
    }

    @Test
    public void infoOverlayShowsTitleStatusAndDetailAndHidesTheProgress() throws Exception {
        // The progress view is made visible first, so the updater hiding it can be seen.
        started.activity.progressView.setVisibility(View.VISIBLE);
        PlayerActivity.timerCycle = 7;
        // The string array holds title, status and detail in that order. With both flags true the
        // title takes the muted highlight colour, the overlay's top part is hidden, and the last
        // argument (15) becomes the minutes in the status line.
        started.activity.handler.post(new OverlayTextUpdater(started.activity, true, new String[]{"News One", "Muted", "Advert break"}, true, 15L));
        AppStarter.runMainLooper(100);
        assertEquals(View.VISIBLE, started.activity.overlayView.getVisibility());
        assertEquals(View.GONE, started.activity.overlayTopView.getVisibility());
        assertEquals("News One", started.activity.titleText.getText().toString());
        assertEquals(ContextCompat.getColor(started.activity, R.color.bedrock_highlight_muted), started.activity.titleText.getCurrentTextColor());
        // cycle 7 % 4 == 3: "in"
        assertEquals("Muted in 15 mins", started.activity.statusText.getText().toString());
        assertEquals("Advert break", started.activity.detailText.getText().toString());
        assertEquals(View.GONE, started.activity.progressView.getVisibility());

        // timerCycle 1 gives the "for" wording: "Muted for 15 mins".
        PlayerActivity.timerCycle = 1;
        started.activity.handler.post(new OverlayTextUpdater(started.activity, false, new String[]{"News One", "Muted", ""}, false, 15L));
        AppStarter.runMainLooper(100);
        assertEquals("Muted for 15 mins", started.activity.statusText.getText().toString());
        // With 0 minutes the status is shown bare, and with both flags false the title is white.
        started.activity.handler.post(new OverlayTextUpdater(started.activity, false, new String[]{"News One", "Live", ""}, false, 0L));
        AppStarter.runMainLooper(100);
        assertEquals("Live", started.activity.statusText.getText().toString());
        assertEquals(ContextCompat.getColor(started.activity, R.color.white), started.activity.titleText.getCurrentTextColor());
    }

    @Test
    public void primaryHighlightFollowsTheCurrentSlot() throws Exception {
        // Slot 1 highlights primary_b and epgB1Text in turquoise and leaves epg1Text white; slot 0
        // gives primary_b the plain highlight and epg1Text the turquoise one.
        PlayerActivity.currentMediaIndex = 1;
        started.activity.handler.post(new PrimaryButtonHighlightTask(started.activity));
        AppStarter.runMainLooper(100);
        TextView b = started.activity.topBar.findViewById(R.id.primary_b);
        assertEquals(ContextCompat.getColor(started.activity, R.color.bedrock_highlight_torq), b.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(started.activity, R.color.bedrock_highlight_torq), started.activity.epgB1Text.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(started.activity, R.color.white), started.activity.epg1Text.getCurrentTextColor());

        PlayerActivity.currentMediaIndex = 0;
        started.activity.handler.post(new PrimaryButtonHighlightTask(started.activity));
        AppStarter.runMainLooper(100);
        assertEquals(ContextCompat.getColor(started.activity, R.color.bedrock_highlight), b.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(started.activity, R.color.bedrock_highlight_torq), started.activity.epg1Text.getCurrentTextColor());
    }

    @Test
    public void volumeObserverKeepsTheUsersLevelAndIgnoresTheAppsOwnWrites() throws Exception {
        // The observer reacts to change notifications on Settings.System, so the test sends a
        // notification itself after each volume write.
        SettingsContentObserver observer = started.activity.settingsObserver;
        AudioManager audio = (AudioManager) started.activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        started.activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        AppStarter.runMainLooper(100);
        // A nonzero level (7) is recorded as the user's volume and the stream counts as unmuted.
        assertEquals(7, observer.originalVolume);
        assertFalse(observer.isMuted);

        // Dropping to 0 marks the stream muted but keeps 7 as the level to return to.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        started.activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        AppStarter.runMainLooper(100);
        assertTrue(observer.isMuted);
        assertEquals(7, observer.originalVolume);

        // the app's own write while hardIgnoreDown is up is not the user's level
        observer.hardIgnoreDown = true;
        // With hardIgnoreDown raised and its reset queued for 900 ms, the write of 3 must not
        // replace the stored 7. After the 1000 ms run the reset task has lowered the flag again.
        observer.workerHandler.postDelayed(observer.resetHardIgnoreTask, 900L);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        started.activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        AppStarter.runMainLooper(1000);
        assertEquals(7, observer.originalVolume);
        assertTrue(observer.isMuted);
        assertFalse(observer.hardIgnoreDown);
    }
    @Test
    public void tunnelingDialogChoicesSetAndStoreTheTunnelingPreference() throws Exception {
        // Choice code 6 turns tunneling on both in memory and under the "tunneling" key, and code
        // 7 turns it off. Each getBoolean default is the opposite of the expected value, so a
        // missing key fails the check.
        new PlayerDialogClickListener(started.activity, 6).onClick(null, 0);
        AppStarter.runMainLooper(100);
        assertTrue(started.activity.prefs.tunneling);
        assertTrue(started.activity.prefs.sharedPreferences.getBoolean("tunneling", false));

        new PlayerDialogClickListener(started.activity, 7).onClick(null, 0);
        AppStarter.runMainLooper(100);
        assertFalse(started.activity.prefs.tunneling);
        assertFalse(started.activity.prefs.sharedPreferences.getBoolean("tunneling", true));
    }
}
