/*
 * Exercises timers set from the channels menu of an app started with a guide: channel timers from
 * movementTimerAdapter, the sleep timer from shutdownTimerAdapter, and the minute tick that drives
 * quiet hours and programme bumping. Time is advanced in two ways. Thread.sleep lets real time
 * pass, while ShadowLooper idleFor moves the main looper's clock so delayed posts run. Much of the
 * checked state is static on PlayerActivity, so a test that changes a static flag restores it
 * itself.
 */
package com.dradario.relaxoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;

import androidx.media3.common.Player;


import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The channel timer and the sleep timer, chosen from the channels menu of the started app; the
 * minute tick the waypoint service starts with it (quiet hours, programme bumping).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MenuTimersTest {
    /**
     * The stream expected on slot B once a channel timer for slot B's programme fires.
     */
    static final String NEWS2 = "http://127.0.0.1:8089/news2.ts";

    @Rule
    public final AppStarter.StartedWithGuide app = new AppStarter.StartedWithGuide();

    /** Opens the channel timers; the row of slot B's programme on now, whose timer is due at once. */
    private static int rowDueAtOnce() throws Exception {
        // Looked up by title, so renaming this programme in the guide fixture breaks every test
        // that uses this helper.
        return rowOf("Market Watch");
    }

    /** Opens the channel timers; the row of one of slot B's programmes. */
    private static int rowOf(String programme) throws Exception {
        StyledMovementButtonMenu menu = PlayerActivity.movementMenu;
        // Shows the channel-timer list anchored on the channels button. The looper run lets the
        // popup show before the labels are read.
        menu.showMenu(menu.movementTimerAdapter, menu.channelsButton, true, true);
        AppStarter.runMainLooper(100);
        String[] labels = menu.movementTimerAdapter.labels;
        int now = 0;
        // Scans for the first label containing the title and stops at the last index if none
        // matches. For example, five labels with no match end with now = 4, so a missing title
        // fails the assertion below instead of going out of range.
        while (now < labels.length - 1 && !labels[now].contains(programme)) {
            now++;
        }
        // Rows for slot B end with "| B", and the failure message prints all labels. Playback must
        // still be on slot A (index 0) before the timer is set.
        assertTrue(Arrays.toString(labels), labels[now].endsWith("| B"));
        assertEquals(0, PlayerActivity.activePlayerIndex);
        return now;
    }

    @Test
    public void aChannelTimerSwitchesPlaybackToItsChannelWhenItElapses() throws Exception {
        // on a TV nothing is asked first
        PlayerActivity.keepScreenAliveWhenWaiting = true;
        try {
            MovementMenuTest.row(rowDueAtOnce()).performClick();
            // Sleeps in real time before running the looper, so a wait measured on the real clock
            // can end before the switch is checked.
            Thread.sleep(900);
            AppStarter.runMainLooper(200);
        } finally {
            PlayerActivity.keepScreenAliveWhenWaiting = false;
        }

        // Index 1 is slot B. The elapsed timer puts NEWS2 there, makes slot B active, and the
        // shared player plays it.
        assertEquals(Uri.parse(NEWS2), PlayerActivity.channelUris[1]);
        assertEquals(1, PlayerActivity.activePlayerIndex);
        assertEquals(Uri.parse(NEWS2), PlayerActivity.secondPlayer.getCurrentMediaItem().localConfiguration.uri);
    }

    @Test
    public void onAPhoneASwitchDueAtOnceIsAskedFirst() throws Exception {
        PlayerActivity.keepScreenAliveWhenWaiting = false;
        MovementMenuTest.row(rowDueAtOnce()).performClick();
        AppStarter.runMainLooper(200);
        // With the flag off, a dialog is shown first and playback stays on slot A until its
        // positive button is pressed.
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals(0, PlayerActivity.activePlayerIndex);

        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStarter.runMainLooper(100);
        // After confirming, the same real-time wait as in the TV case lets the switch go through.
        Thread.sleep(900);
        AppStarter.runMainLooper(200);
        assertEquals(1, PlayerActivity.activePlayerIndex);
    }

    @Test
    public void onAPhoneATimerForALaterProgrammeShowsTheMinutesUntilItStarts() throws Exception {
        PlayerActivity.keepScreenAliveWhenWaiting = false;
        MovementMenuTest.row(rowOf("Sports Desk")).performClick();
        AppStarter.runMainLooper(200);

        // The status ends in "for N mins" or "in N mins". Because the guide's minute began before
        // now, the remaining time can be 17 to 20; if it began two minutes ago, 18 remain.
        String status = app.activity.statusText.getText().toString();
        // Sports Desk starts 20 minutes after the guide's minute, which began before now
        assertTrue(status, status.matches(".* (for|in) (1[7-9]|20) mins"));
        assertEquals(0, PlayerActivity.activePlayerIndex);
    }

    @Test
    public void theSleepTimerStopsPlaybackWhenItsMinutesHavePassed() throws Exception {
        StyledMovementButtonMenu menu = PlayerActivity.movementMenu;
        // The sleep-timer list. Row 0 sets the timer that the idles below show to be 15 minutes:
        // still running at 14, fired at 15.
        menu.showMenu(menu.shutdownTimerAdapter, menu.channelsButton, true, true);
        AppStarter.runMainLooper(100);
        assertTrue(PlayerActivity.playerView.getKeepScreenOn());

        MovementMenuTest.row(0).performClick();
        AppStarter.runMainLooper(100);
        assertFalse(menu.mainPopup.isShowing());
        assertTrue(menu.hasTimer());
        // Fourteen minutes of looper time is short of the timer, so the screen stays on and the
        // timer button stays activated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertTrue(PlayerActivity.playerView.getKeepScreenOn());
        assertTrue(app.activity.timerButton.isActivated());

        // One more minute makes 15 in all. Playback drops to STATE_IDLE and keep-screen-on is
        // cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(Player.STATE_IDLE, PlayerActivity.secondPlayer.getPlaybackState());
        assertFalse(PlayerActivity.playerView.getKeepScreenOn());
        // the timer is off, as the timer button's cancel leaves it
        assertFalse(app.activity.timerButton.isActivated());
        assertFalse(menu.hasTimer());
    }

    @Test
    public void theTimerButtonCancelsASetSleepTimerAndPlaybackGoesOnPastIt() throws Exception {
        StyledMovementButtonMenu menu = PlayerActivity.movementMenu;
        menu.showMenu(menu.shutdownTimerAdapter, menu.channelsButton, true, true);
        AppStarter.runMainLooper(100);
        MovementMenuTest.row(0).performClick();
        AppStarter.runMainLooper(100);
        assertTrue(menu.hasTimer());

        // The timer button's cancel clears hasTimer at once, without running the looper.
        app.activity.timerButton.performClick();
        assertFalse(menu.hasTimer());
        // Sixteen minutes passes the 15 of row 0's timer, so the screen still being on shows that
        // nothing fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertTrue(PlayerActivity.playerView.getKeepScreenOn());
        assertFalse(app.activity.timerButton.isActivated());
    }

    @Test
    public void quietHoursTurnTheSoundDownOnTheTickAfterAMinuteWithoutKeys() throws Exception {
        // quiet hours -1: any minute without a key press, down to 10 %
        app.activity.prefs.quietHoursTime = "-1";
        app.activity.prefs.quietHoursVolume = "10";
        // The last key press is set two minutes back, so the first tick already sees more than a
        // minute without keys.
        PlayerActivity.lastKeyTime = System.currentTimeMillis() - 120_000;
        assertEquals(1f, PlayerActivity.secondPlayer.getVolume(), 0f);
        // 61 s of looper time covers one minute tick; the volume setting "10" ends up as 0.1f on
        // the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(0.1f, PlayerActivity.secondPlayer.getVolume(), 0.001f);
    }

    @Test
    public void programmeBumpingMovesPlaybackOffAnUndesirableProgrammeOnTheMinuteTick() throws Exception {
        // Marks as undesirable the entry that headers holds under the primary channel's URI
        // string.
        app.activity.prefs.progBumping = true;
        String primary = PlayerActivity.channelUris[0].toString();
        com.dradario.relaxoplayer.actors.WaypointManagerService waypoints = PlayerActivity.movementMenu.waypointService;
        waypoints.toggleUndesirable(waypoints.getPlaylistManager().playlistInfo.headers.get(primary));

        // One tick: bumping makes slot B active and puts a channel other than the primary there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AppStarter.runMainLooper(200);
        // the first channel with a programme on now that is not the primary's
        assertEquals(1, PlayerActivity.activePlayerIndex);
        assertFalse(Uri.parse(primary).equals(PlayerActivity.channelUris[1]));
    }

    @Test
    public void anUndesirableNextProgrammeIsConfirmedOnTheTickAndPlaybackMovesWhenItStarts() throws Exception {
        app.activity.prefs.progBumping = true;
        String primary = PlayerActivity.channelUris[0].toString();
        com.dradario.relaxoplayer.actors.WaypointManagerService waypoints = PlayerActivity.movementMenu.waypointService;
        com.dradario.relaxoplayer.skiptv.manager.pojo.PlaylistListInfo guide = waypoints.getPlaylistManager().playlistInfo;
        // Marks as undesirable the next title that the guide holds for the primary channel.
        waypoints.toggleUndesirable(guide.getNextTitles().get(primary));

        // the guide's next programme starts in 30 s: the next tick asks
        guide.getStartTimes().put(primary, System.currentTimeMillis() + 30_000);
        // The first tick after the start time was set shows a confirm dialog, which is then
        // accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // 25 s after confirming, playback is still on slot A. Six seconds more and the move to
        // slot B has happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(0, PlayerActivity.activePlayerIndex);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AppStarter.runMainLooper(200);
        assertEquals(1, PlayerActivity.activePlayerIndex);
        assertFalse(Uri.parse(primary).equals(PlayerActivity.channelUris[1]));
    }
}

