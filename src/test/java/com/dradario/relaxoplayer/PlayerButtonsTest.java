/*
 * Clicks the player's buttons in an app started with a guide and a playlist that fills slots A, B
 * and C. Each test checks the slot order in PlayerActivity.channelUris, the active slot index, the
 * playbackLocked flag and the URI on the shared player. Several tests switch to slot B first
 * because keep, kick, play and cloud act differently away from slot A. The last test registers a
 * fake MediaStore provider, walks MediaStoreChooserActivity twice (folders, then files), and feeds
 * each result back by hand.
 */
package com.dradario.relaxoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.ui.AspectRatioFrameLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** The player's buttons, clicked in the app started with a playlist that fills slots A, B and C. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class PlayerButtonsTest {
    @Rule
    public final AppStarter.StartedWithGuide app = new AppStarter.StartedWithGuide();

    PlayerActivity activity;
    /** Slots A, B and C as the start filled them from the playlist. */
    Uri a, b, c;

    @Before
    public void slots() {
        activity = app.activity;
        a = PlayerActivity.channelUris[0];
        b = PlayerActivity.channelUris[1];
        c = PlayerActivity.channelUris[2];
        assertNotNull(c);
    }

    /** Switch moves playback to slot B, then the button acts there. */
    void clickAwayFromSlotA(View button) throws Exception {
        // The first looper run lets the switch finish before the button is clicked; the longer one
        // lets the button's work complete.
        activity.switchButton.performClick();
        AppStarter.runMainLooper(100);
        button.performClick();
        AppStarter.runMainLooper(300);
    }

    static Uri playing() {
        // The URI of the current item on the one player, whichever slot is active.
        return PlayerActivity.secondPlayer.getCurrentMediaItem().localConfiguration.uri;
    }

    @Test
    public void switchMovesPlaybackToTheOtherSlotAndBack() throws Exception {
        activity.switchButton.performClick();
        AppStarter.runMainLooper(100);
        assertEquals(1, PlayerActivity.activePlayerIndex);
        assertEquals(b, playing());
        // Switching off slot A locks playback, and switching back unlocks it.
        assertTrue(PlayerActivity.playbackLocked);

        activity.switchButton.performClick();
        AppStarter.runMainLooper(100);
        assertEquals(0, PlayerActivity.activePlayerIndex);
        assertEquals(a, playing());
        assertFalse(PlayerActivity.playbackLocked);
    }

    @Test
    public void offSlotATheTimeoutEscapesBackToSlotAUnlocked() throws Exception {
        // The timeout is 1000 ms, and running the looper for 1200 ms passes it, so playback
        // returns to A and unlocks.
        activity.mPrefs.timeoutMs = "1000";
        activity.switchButton.performClick();
        AppStarter.runMainLooper(1200);
        assertEquals(a, playing());
        assertFalse(PlayerActivity.playbackLocked);
    }

    @Test
    public void keepMakesTheStreamOnSlotBTheNewSlotA() throws Exception {
        // keep without the engine actors
        activity.mPrefs.actorsEnabled = false;
        clickAwayFromSlotA(activity.keepButton);

        // Keep swaps A and B: the old B becomes slot A and plays, and the old A moves to slot B.
        assertEquals(b, PlayerActivity.channelUris[0]);
        assertEquals(a, PlayerActivity.channelUris[1]);
        assertEquals(0, PlayerActivity.activePlayerIndex);
        assertEquals(b, playing());
        assertFalse(PlayerActivity.playbackLocked);
    }

    @Test
    public void kickSendsTheStreamOnSlotBAwayAndPlaysSlotAAgain() throws Exception {
        clickAwayFromSlotA(activity.kickButton);

        // Kick keeps A, moves C up to slot B, sends B to slot C and plays A again; [a, b, c]
        // becomes [a, c, b].
        assertEquals(a, PlayerActivity.channelUris[0]);
        assertEquals(c, PlayerActivity.channelUris[1]);
        assertEquals(b, PlayerActivity.channelUris[2]);
        assertEquals(0, PlayerActivity.activePlayerIndex);
        assertEquals(a, playing());
    }

    @Test
    public void playPausesAndResumesALockedPlayerAndACloudAdvertsKillPausesIt() throws Exception {
        activity.switchButton.performClick();
        AppStarter.runMainLooper(100);
        assertTrue(PlayerActivity.playbackLocked);

        // Each click toggles playWhenReady on the locked player, with no looper run needed.
        activity.playButton.performClick();
        assertFalse(PlayerActivity.secondPlayer.getPlayWhenReady());
        activity.playButton.performClick();
        assertTrue(PlayerActivity.secondPlayer.getPlayWhenReady());

        // the cloud button away from slot A accepts a cloud advert, whose kill clicks play
        activity.cloudButton.performClick();
        AppStarter.runMainLooper(100);
        // The toast and playWhenReady turning false show that the kill path paused playback.
        assertEquals("Advert Detected", ShadowToast.getTextOfLatestToast());
        assertFalse(PlayerActivity.secondPlayer.getPlayWhenReady());
    }

    void pressBack() throws Exception {
        // Sends both down and up, so a handler that acts on key up still sees a whole press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppStarter.runMainLooper(100);
    }

    @Test
    public void twoBackPressesOffPisteReturnToSlotAAndACloudAdvertThenIsKept() throws Exception {
        // on slot A with no double back press, the cloud button's advert takes the kill path
        activity.cloudButton.performClick();
        AppStarter.runMainLooper(100);
        assertEquals("Advert Detected", ShadowToast.getTextOfLatestToast());

        activity.switchButton.performClick();
        AppStarter.runMainLooper(100);
        // A single back press off slot A neither finishes the activity nor leaves slot B.
        pressBack();
        assertFalse(activity.isFinishing());
        assertEquals(b, playing());
        // back to A by the switch button: the next stay off piste starts with no press counted
        activity.switchButton.performClick();
        AppStarter.runMainLooper(100);
        assertEquals(a, playing());
        // One press leaves lastDoubleBackTime unchanged. The second returns to A, unlocks and
        // updates the time.
        long before = activity.lastDoubleBackTime;
        activity.switchButton.performClick();
        AppStarter.runMainLooper(100);
        pressBack();
        assertEquals(b, playing());
        assertEquals(before, activity.lastDoubleBackTime);
        pressBack();
        assertEquals(a, playing());
        assertTrue(activity.lastDoubleBackTime > before);
        assertFalse(PlayerActivity.playbackLocked);

        activity.cloudButton.performClick();
        AppStarter.runMainLooper(100);
        // After the double back press, the cloud advert takes the keep path: a different toast,
        // and playback keeps playing.
        assertEquals("Desire For Keep Detected", ShadowToast.getTextOfLatestToast());
        assertTrue(PlayerActivity.secondPlayer.getPlayWhenReady());
    }

    @Test
    public void resizeCyclesTheResizeModes() throws Exception {
        // Starts at FIT. Each click moves one step through ZOOM, FILL, FIXED_WIDTH and
        // FIXED_HEIGHT, and the fifth click wraps back to FIT.
        CustomPlayerView view = PlayerActivity.playerView;
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());
        activity.resizeButton.performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
        activity.resizeButton.performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());
        activity.resizeButton.performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, view.getResizeMode());
        activity.resizeButton.performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, view.getResizeMode());
        activity.resizeButton.performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());
    }

    /** MediaStore with one folder (7, "Movies") holding one video (42, "clip.mp4"). */
    public static final class OneVideoStore extends ContentProvider {
        /**
         * Only query returns data; the other methods return null or 0, which suffices for a caller
         * that only reads.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the caller's projection, and each row fills the first two columns.
            // The chooser's projections therefore must put the id and the name in those positions.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A folder query is recognised by BUCKET_ID as its first column, and a file query by a
            // selection equal to BUCKET_ID + "=7". Any other query gets an empty cursor.
            if (MediaStore.Video.VideoColumns.BUCKET_ID.equals(projection[0])) {
                cursor.addRow(new Object[]{7, "Movies"});
            } else if ((MediaStore.Video.VideoColumns.BUCKET_ID + "=7").equals(selection)) {
                cursor.addRow(new Object[]{42, "clip.mp4"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Picks the first row of the chooser's dialog and returns the chooser's next intent or result. */
    static MediaStoreChooserActivity pickFirst(Intent intent) {
        // setup runs the lifecycle through resume so the chooser shows its dialog; clickOnItem(0)
        // picks the only row.
        MediaStoreChooserActivity chooser = Robolectric.buildActivity(MediaStoreChooserActivity.class, intent).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return chooser;
    }

    @Test
    public void aVideoPickedInTheMediaStoreChooserPlays() throws Exception {
        // Permissions are granted and the fake store is registered under MediaStore.AUTHORITY
        // before the click, so the chooser's queries reach OneVideoStore.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new OneVideoStore());

        activity.playlistButton.performClick();
        ShadowActivity.IntentForResult toChooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStoreChooserActivity.class.getName(), toChooser.intent.getComponent().getClassName());

        // the folder list, then the folder's videos
        MediaStoreChooserActivity folders = pickFirst(toChooser.intent);
        // Picking folder 7 starts a second chooser for its files, and picking video 42 finishes
        // that chooser with a result.
        ShadowActivity.IntentForResult toFiles = shadowOf(folders).getNextStartedActivityForResult();
        MediaStoreChooserActivity files = pickFirst(toFiles.intent);
        assertTrue(files.isFinishing());
        // The files result is handed back to the folder chooser by hand, which then finishes with
        // its own result.
        shadowOf(folders).receiveResult(toFiles.intent, Activity.RESULT_OK, shadowOf(files).getResultIntent());
        assertTrue(folders.isFinishing());
        Intent picked = shadowOf(folders).getResultIntent();
        assertNotNull(picked);

        // both choosers' intents match as filters, so the answer goes by the first one's request code
        shadowOf(activity).callOnActivityResult(toChooser.requestCode, Activity.RESULT_OK, picked);
        AppStarter.runMainLooper(100);
        // The content URI with the fake row's id 42 becomes slot A and plays.
        Uri clip = Uri.parse("content://media/external/video/media/42");
        assertEquals(clip, PlayerActivity.channelUris[0]);
        assertEquals(clip, playing());
    }
}
