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
    static final String FILMS1 = "http://127.0.0.1:8089/films1.ts";
    static final String NOGROUP = "http://127.0.0.1:8089/nogroup.ts";

    @Rule
    public final AppStarter.StartedWithGuide app = new AppStarter.StartedWithGuide();

    /** LEFT on a channel row, as the D-pad sends it to the focused row. */
    static boolean left(View row) {
        long now = SystemClock.uptimeMillis();
        row.requestFocus();
        return row.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0));
    }

    /** Channels button, then the main list's Groups row. */
    static ExpandableListView openGroups() throws Exception {
        StyledMovementButtonMenu menu = PlayerActivity.movementMenu;
        menu.channelsButton.performClick();
        AppStarter.runMainLooper(100);
        MovementMenuTest.row(4).performClick();
        AppStarter.runMainLooper(200);
        assertTrue(menu.groupsPopup.isShowing());
        assertFalse(menu.mainPopup.isShowing());
        return menu.folderListView.listView;
    }

    /** The row whose view textId reads text (a group's name or a channel's name). */
    static View row(ExpandableListView list, int textId, String text) throws Exception {
        for (int top = 0; top < list.getCount(); top++) {
            AppStarter.runMainLooper(100);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = list.getChildAt(i).findViewById(textId);
                if (label != null && label.getText().toString().trim().equals(text)) {
                    return list.getChildAt(i);
                }
            }
            // scroll on, the window shows only a few rows
            list.setSelection(top + 1);
        }
        throw new AssertionError("no row " + text + " in the groups window");
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void channelsButtonOpensTheGroupsWithEachChannelsNowAndNext() throws Exception {
        ExpandableListView list = openGroups();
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
        assertEquals(View.VISIBLE, menu.folderListView.progContainer.getVisibility());
        assertEquals("Headlines.", menu.folderListView.progDesc.getText().toString());
        assertEquals("Weather Hour in 30m", menu.folderListView.progNext.getText().toString());

        // LEFT on the first channel of a group moves the choice from slot A to B
        assertTrue(left(news));
        assertEquals(1, menu.folderListAdapter.surfSlot);
        row(list, R.id.parent_txt, "Films").performClick();
        View films = row(list, R.id.chan_name, "Films One");
        films.performClick();
        assertEquals("The Long Film", text(films, R.id.prog_name));
        assertEquals("The Next Film in 60m", menu.folderListView.progNext.getText().toString());
        films.performClick();
        assertEquals(FILMS1, String.valueOf(PlayerActivity.channelUris[1]));
        assertTrue("slot B keeps the window open", menu.groupsPopup.isShowing());

        // three more LEFTs come back to A, where the second click plays and closes the window
        for (int i = 0; i < 3; i++) {
            assertTrue(left(row(list, R.id.chan_name, "News One")));
        }
        assertEquals(0, menu.folderListAdapter.surfSlot);
        row(list, R.id.parent_txt, "Misc Channel(s)").performClick();
        View other = row(list, R.id.chan_name, "No Group");
        other.performClick();
        other.performClick();
        AppStarter.runMainLooper(200);
        assertEquals(NOGROUP, String.valueOf(PlayerActivity.channelUris[0]));
        assertEquals(NOGROUP, PlayerActivity.secondPlayer.getCurrentMediaItem().localConfiguration.uri.toString());
        assertFalse(menu.groupsPopup.isShowing());
    }

    @Test
    public void favouriteAndHiddenGroupSurviveARestart() throws Exception {
        ExpandableListView list = openGroups();
        row(list, R.id.parent_txt, "News").performClick();
        assertTrue(row(list, R.id.chan_name, "News Two").performLongClick());
        assertEquals("1", text(row(list, R.id.parent_txt, "News"), R.id.faveCount));
        assertTrue(row(list, R.id.parent_txt, "News").performLongClick());
        app.activity.finish();
        AppStarter.runMainLooper(100);

        app.restart();
        StyledMovementButtonMenu menu = PlayerActivity.movementMenu;
        assertEquals(Boolean.TRUE, menu.waypointService.pinnedUrls.get("news.two"));
        assertEquals(Boolean.TRUE, menu.waypointService.selectedUrls.get("News"));
        list = openGroups();
        assertEquals("1", text(row(list, R.id.parent_txt, "News"), R.id.faveCount));
    }

    @Test
    public void allChannelsListsThePlaylistAndASecondClickPlaysTheChannelInSlotA() throws Exception {
        PlayerActivity.keepScreenAliveWhenWaiting = false;
        StyledMovementButtonMenu menu = PlayerActivity.movementMenu;
        menu.channelsButton.performClick();
        AppStarter.runMainLooper(100);
        MovementMenuTest.row(3).performClick();
        AppStarter.runMainLooper(200);
        // row 0 chooses the slot, then every channel of the playlist
        java.util.List<String> urls = java.util.Arrays.asList(menu.allChannelsAdapter.channelUrls);
        assertEquals(menu.playlistListManager.playlistInfo.channelUrls, urls.subList(1, urls.size()));
        int films = urls.indexOf(FILMS1);
        MovementMenuTest.row(films).performClick();
        AppStarter.runMainLooper(200);
        MovementMenuTest.row(films).performClick();
        AppStarter.runMainLooper(300);
        assertEquals(android.net.Uri.parse(FILMS1), PlayerActivity.channelUris[0]);
        // a long press pins a channel: it heads the list, starred
        assertTrue(MovementMenuTest.row(urls.indexOf(NOGROUP)).performLongClick());
        AppStarter.runMainLooper(200);
        assertEquals(NOGROUP, menu.allChannelsAdapter.channelUrls[1]);
        assertEquals(View.VISIBLE, MovementMenuTest.row(1).findViewById(R.id.movement_sub_check).getVisibility());
    }
}
