/*
 * Robolectric tests of the channel menu on a 640x360 landscape screen, with the app started with a
 * two-group playlist and its guide by the StartedWithGuide rule. The helpers open the menu's
 * groups window or its all-channels list, find rows by their text while scrolling, and click or
 * send D-pad LEFT to them. Each test then checks the shared PlayerActivity state: channelUris per
 * slot, the prime player's media item, the adapter's surfSlot, pinned and selected maps, and list
 * order. The favourites test restarts the app through the rule to check that what it saved is read
 * back.
 */
package com.dradario.relaxoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The channel menu's groups window and its all-channels list, from the start with a playlist of
 * two groups and its guide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class FolderListTest {
    /**
     * URLs of playlist channels, compared with channelUris and with the player's current media
     * item.
     */
    static final String FILMS1 = "http://127.0.0.1:8089/films1.ts";
    static final String NOGROUP = "http://127.0.0.1:8089/nogroup.ts";
    static final String NEWS2 = "http://127.0.0.1:8089/news2.ts";

    /**
     * The rule launches the app with the playlist and guide before each test, and gives access to
     * the activity and a restart.
     */
    @Rule
    public final AppStarter.StartedWithGuide app = new AppStarter.StartedWithGuide();

    /** LEFT on a channel row, as the D-pad sends it to the focused row. */
    static boolean left(View row) {
        // The same time serves as both down time and event time for the single key-down event.
        long now = SystemClock.uptimeMillis();
        // Focus comes first because the D-pad sends keys to the focused row.
        row.requestFocus();
        // Returns whether the row handled the key, which the callers assert.
        return row.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0));
    }

    /** Channels button, then the main list's Groups row. */
    static ExpandableListView openGroups() throws Exception {
        StyledMovementButtonMenu menu = PlayerActivity.movementMenu;
        menu.channelsButton.performClick();
        AppStarter.runMainLooper(100);
        // Row 4 of the channels button's main list opens the groups window; row 3 opens the
        // all-channels list.
        MovementMenuTest.row(4).performClick();
        AppStarter.runMainLooper(200);
        // The groups window replaces the main list rather than opening on top of it.
        assertTrue(menu.groupsPopup.isShowing());
        assertFalse(menu.mainPopup.isShowing());
        return menu.folderListView.listView;
    }

    /** The row whose view textId reads text (a group's name or a channel's name). */
    static View row(ExpandableListView list, int textId, String text) throws Exception {
        // The list holds child views only for rows on screen, so each pass checks the visible rows
        // and then scrolls one position further, at most once per adapter position.
        for (int top = 0; top < list.getCount(); top++) {
            // Running the looper lets the list lay out rows after the previous setSelection.
            AppStarter.runMainLooper(100);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = list.getChildAt(i).findViewById(textId);
                // A null label means the row is of the other kind (a group row has no channel
                // name, and the reverse); trim allows for padding around the text.
                if (label != null && label.getText().toString().trim().equals(text)) {
                    return list.getChildAt(i);
                }
            }
            // scroll on, the window shows only a few rows
            list.setSelection(top + 1);
        }
        // Reached only after every position has been scrolled to without a match.
        throw new AssertionError("no row " + text + " in the groups window");
    }

    /** Two clicks on a channel row: it plays in slot A. */
    static void playsInSlotA(View channel, String url) throws Exception {
        // The first click shows the programme details and the second plays the channel.
        channel.performClick();
        channel.performClick();
        AppStarter.runMainLooper(200);
        // Index 0 of channelUris is slot A, and secondPlayer is the player that shows it.
        assertEquals(url, String.valueOf(PlayerActivity.channelUris[0]));
        assertEquals(url, PlayerActivity.secondPlayer.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    static String text(View row, int id) {
        // Assumes the view with this id is a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void channelsButtonOpensTheGroupsWithEachChannelsNowAndNext() throws Exception {
        ExpandableListView list = openGroups();
        // The counts are the channels in each group: three in News, one in Films.
        assertEquals("3", text(row(list, R.id.parent_txt, "News"), R.id.videoCount));
        assertEquals("1", text(row(list, R.id.parent_txt, "Films"), R.id.videoCount));

        row(list, R.id.parent_txt, "News").performClick();
        View news = row(list, R.id.chan_name, "News One");
        assertEquals("1", text(news, R.id.chan_num));
        assertEquals("Morning Report", text(news, R.id.prog_name));
        assertEquals("Weather Hour", text(news, R.id.tease_next));
    }

    @Test
    public void firstClickShowsTheProgrammeSecondPlaysItInTheChosenSlotAndLeftCyclesTheSlot() throws Exception {
        StyledMovementButtonMenu menu = PlayerActivity.movementMenu;
        ExpandableListView list = openGroups();
        row(list, R.id.parent_txt, "News").performClick();
        View news = row(list, R.id.chan_name, "News One");
        news.performClick();
        // A first click only opens the programme panel; nothing plays yet.
        assertEquals(View.VISIBLE, menu.folderListView.progContainer.getVisibility());
        assertEquals("Headlines.", menu.folderListView.progDesc.getText().toString());
        // The next programme is shown with the time until it starts.
        assertEquals("Weather Hour in 30m", menu.folderListView.progNext.getText().toString());

        // LEFT on the first channel of a group moves the choice from slot A to B
        assertTrue(left(news));
        // Slot indices run from 0 (A); one LEFT moves from 0 to 1 (B).
        assertEquals(1, menu.folderListAdapter.surfSlot);
        row(list, R.id.parent_txt, "Films").performClick();
        View films = row(list, R.id.chan_name, "Films One");
        films.performClick();
        assertEquals("The Long Film", text(films, R.id.prog_name));
        assertEquals("The Next Film in 60m", menu.folderListView.progNext.getText().toString());
        // The second click plays into channelUris[1] because surfSlot is 1.
        films.performClick();
        assertEquals(FILMS1, String.valueOf(PlayerActivity.channelUris[1]));
        assertTrue("slot B keeps the window open", menu.groupsPopup.isShowing());

        // three more LEFTs come back to A, where the second click plays and closes the window
        for (int i = 0; i < 3; i++) {
            // From slot 1 the three LEFTs step through 2 and 3 and wrap to 0, so LEFT cycles
            // through four slots.
            assertTrue(left(row(list, R.id.chan_name, "News One")));
        }
        assertEquals(0, menu.folderListAdapter.surfSlot);
        // The playlist's channel without a group is listed under Misc Channel(s).
        row(list, R.id.parent_txt, "Misc Channel(s)").performClick();
        playsInSlotA(row(list, R.id.chan_name, "No Group"), NOGROUP);
        assertFalse(menu.groupsPopup.isShowing());
    }

    @Test
    public void leftOnTheListPlaysTheSelectedChannelNotOneWhoseNumberStartsTheSame() throws Exception {
        ExpandableListView list = openGroups();
        row(list, R.id.parent_txt, "News").performClick();
        View news = row(list, R.id.chan_name, "News Two");
        // LEFT below goes to the list itself, so its selection rather than a focused row chooses
        // the channel.
        list.setSelection(list.getPositionForView(news));
        AppStarter.runMainLooper(100);
        // a later channel numbered 21, which starts with News Two's 2
        PlayerActivity.movementMenu.playlistListManager.playlistInfo.channelNames.add("21 Extra");
        PlayerActivity.movementMenu.playlistListManager.playlistInfo.channelUrls.add("http://127.0.0.1:8089/extra.ts");
        long now = SystemClock.uptimeMillis();
        // Sent to the list, not the row, so the list's own LEFT handling plays its selected
        // channel.
        assertTrue(list.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0)));
        AppStarter.runMainLooper(200);
        assertEquals(NEWS2, String.valueOf(PlayerActivity.channelUris[0]));
    }

    @Test
    public void slotXPlaysTheChannelInSlotA() throws Exception {
        StyledMovementButtonMenu menu = PlayerActivity.movementMenu;
        ExpandableListView list = openGroups();
        row(list, R.id.parent_txt, "Films").performClick();
        for (int i = 0; i < 3; i++) {
            assertTrue(left(row(list, R.id.chan_name, "Films One")));
        }
        assertEquals(3, menu.folderListAdapter.surfSlot);
        playsInSlotA(row(list, R.id.chan_name, "Films One"), FILMS1);
    }

    @Test
    public void favouriteAndHiddenGroupSurviveARestart() throws Exception {
        ExpandableListView list = openGroups();
        row(list, R.id.parent_txt, "News").performClick();
        // A long press on a channel pins it, which raises its group's favourite count to 1.
        assertTrue(row(list, R.id.chan_name, "News Two").performLongClick());
        assertEquals("1", text(row(list, R.id.parent_txt, "News"), R.id.faveCount));
        // A long press on the group row marks the group itself.
        assertTrue(row(list, R.id.parent_txt, "News").performLongClick());
        // The activity is finished and the looper run before restarting, so the new start has to
        // read back what the first one saved.
        app.activity.finish();
        AppStarter.runMainLooper(100);

        app.restart();
        StyledMovementButtonMenu menu = PlayerActivity.movementMenu;
        // After the restart, the pinned channel and the marked group are read from the waypoint
        // service's maps.
        assertEquals(Boolean.TRUE, menu.waypointService.pinnedUrls.get("news.two"));
        assertEquals(Boolean.TRUE, menu.waypointService.selectedUrls.get("News"));
        list = openGroups();
        assertEquals("1", text(row(list, R.id.parent_txt, "News"), R.id.faveCount));
    }

    @Test
    public void allChannelsListsThePlaylistAndASecondClickPlaysTheChannelInSlotA() throws Exception {
        // Cleared so the list asks for two presses to play, as on a phone; the television test
        // checks this flag is set and plays on one press.
        PlayerActivity.keepScreenAliveWhenWaiting = false;
        StyledMovementButtonMenu menu = PlayerActivity.movementMenu;
        menu.channelsButton.performClick();
        AppStarter.runMainLooper(100);
        MovementMenuTest.row(3).performClick();
        AppStarter.runMainLooper(200);
        // row 0 chooses the slot, row 1 is the current channel, then every channel of the playlist
        java.util.List<String> urls = java.util.Arrays.asList(menu.allChannelsAdapter.channelUrls);
        // Rows 0 and 1 are the slot chooser and the current channel, so the playlist's channels
        // fill the list from index 2 on.
        assertEquals(menu.playlistListManager.playlistInfo.channelUrls, urls.subList(2, urls.size()));
        // lastIndexOf picks the playlist's own row, because the same URL can also appear in the
        // head rows as current or pinned.
        int films = urls.lastIndexOf(FILMS1);
        MovementMenuTest.row(films).performClick();
        AppStarter.runMainLooper(200);
        MovementMenuTest.row(films).performClick();
        AppStarter.runMainLooper(300);
        assertEquals(android.net.Uri.parse(FILMS1), PlayerActivity.channelUris[0]);
        // a long press pins a channel: it follows the current one at the head of the list, starred
        assertTrue(MovementMenuTest.row(urls.lastIndexOf(NEWS2)).performLongClick());
        AppStarter.runMainLooper(200);
        // The pinned channel moves to index 2, right after the current channel.
        assertEquals(NEWS2, menu.allChannelsAdapter.channelUrls[2]);
        assertEquals(View.VISIBLE, MovementMenuTest.row(2).findViewById(R.id.movement_sub_check).getVisibility());
    }

    /** Two presses on the row of url in the all-channels list (the phone's confirm). */
    static void playFromAllChannels(String url) throws Exception {
        // lastIndexOf takes the playlist row rather than a copy among the current or recent rows
        // at the head.
        int row = java.util.Arrays.asList(PlayerActivity.movementMenu.allChannelsAdapter.channelUrls).lastIndexOf(url);
        MovementMenuTest.row(row).performClick();
        AppStarter.runMainLooper(200);
        MovementMenuTest.row(row).performClick();
        AppStarter.runMainLooper(300);
    }

    /** The channels button, then the main list's all-channels row. */
    static StyledMovementButtonMenu.AllChannelsAdapter openAllChannels() throws Exception {
        StyledMovementButtonMenu menu = PlayerActivity.movementMenu;
        menu.channelsButton.performClick();
        AppStarter.runMainLooper(100);
        MovementMenuTest.row(3).performClick();
        AppStarter.runMainLooper(200);
        return menu.allChannelsAdapter;
    }

    @Test
    public void aChannelPlayedHeadsTheListAmongTheRecentsAndPlaysThereOnOnePress() throws Exception {
        openAllChannels();
        playFromAllChannels(NEWS2);
        playFromAllChannels(FILMS1);
        StyledMovementButtonMenu.AllChannelsAdapter adapter = PlayerActivity.movementMenu.allChannelsAdapter;
        // the current channel, then the recent one, above the divider
        assertEquals(FILMS1, adapter.channelUrls[1]);
        assertEquals(NEWS2, adapter.channelUrls[2]);
        // dividerIndex 3 puts rows 0 to 2, the chooser, current channel and recent channel, above
        // the divider.
        assertEquals(3, adapter.dividerIndex);
        // A recent row at the head plays on a single press, unlike the playlist rows below the
        // divider.
        MovementMenuTest.row(2).performClick();
        AppStarter.runMainLooper(300);
        assertEquals(android.net.Uri.parse(NEWS2), PlayerActivity.channelUris[0]);
    }

    @Test
    @Config(qualifiers = "+television")
    public void onATelevisionOnePressPlaysAChannel() throws Exception {
        // The television qualifier leaves keepScreenAliveWhenWaiting set, which is the case where
        // one press plays.
        assertTrue(PlayerActivity.keepScreenAliveWhenWaiting);
        StyledMovementButtonMenu.AllChannelsAdapter adapter = openAllChannels();
        MovementMenuTest.row(java.util.Arrays.asList(adapter.channelUrls).lastIndexOf(FILMS1)).performClick();
        AppStarter.runMainLooper(300);
        assertEquals(android.net.Uri.parse(FILMS1), PlayerActivity.channelUris[0]);
    }
}
