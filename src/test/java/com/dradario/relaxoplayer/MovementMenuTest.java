/*
 * Drives the channels menu of a started activity through the static list
 * StyledMovementButtonMenu.settingsList. row scrolls to a position and returns its item view, and
 * press focuses a view and sends it a key-down. The tests then check which adapter the list holds
 * and whether the popup is showing. MenuTimersTest reuses row, so changing it affects both
 * classes.
 */
package com.dradario.relaxoplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The channels menu, from the launched activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MovementMenuTest {
    @Rule
    public final AppStarter.Started started = new AppStarter.Started();

    /**
     * The list only binds views near the visible range, so it scrolls and runs the looper first.
     * findViewHolderForAdapterPosition returns null for an unbound position, which would fail here
     * with a NullPointerException.
     */
    static View row(int position) throws Exception {
        RecyclerView list = StyledMovementButtonMenu.settingsList;
        list.scrollToPosition(position);
        AppStarter.runMainLooper(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Sends only ACTION_DOWN, with no ACTION_UP. The return value is whether the row's key
     * handling consumed the event.
     */
    static boolean press(View row, int keyCode) {
        row.requestFocus();
        long now = SystemClock.uptimeMillis();
        return row.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
    }

    @Test
    public void channelsButtonOpensTheMainListAboveItAndBackClosesIt() throws Exception {
        StyledMovementButtonMenu menu = PlayerActivity.movementMenu;
        menu.channelsButton.performClick();
        AppStarter.runMainLooper(100);
        assertTrue(menu.mainPopup.isShowing());
        assertFalse(menu.isMenuHidden);
        assertSame(menu.movementAdapter, StyledMovementButtonMenu.settingsList.getAdapter());

        // KEYCODE_DEL on a row closes the popup and sets isMenuHidden.
        assertTrue(press(row(1), KeyEvent.KEYCODE_DEL));
        AppStarter.runMainLooper(100);
        assertFalse(menu.mainPopup.isShowing());
        assertTrue(menu.isMenuHidden);
    }

    @Test
    public void upOnTheFirstTimerRowSwitchesListsOnlyAfterTwoSpacedPresses() throws Exception {
        StyledMovementButtonMenu menu = PlayerActivity.movementMenu;
        menu.showMenu(menu.movementTimerAdapter, menu.channelsButton, true, true);
        AppStarter.runMainLooper(100);
        // two quick presses only record the time
        press(row(0), KeyEvent.KEYCODE_DPAD_UP);
        press(row(0), KeyEvent.KEYCODE_DPAD_UP);
        assertFalse(menu.movementHoldActive);
        // A third quick press still does not arm the switch, and the timer adapter stays in the
        // list.
        press(row(0), KeyEvent.KEYCODE_DPAD_UP);
        assertSame(menu.movementTimerAdapter, StyledMovementButtonMenu.settingsList.getAdapter());
        // a press more than 400 ms after the last one arms, the next one switches
        Thread.sleep(450);
        press(row(0), KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(menu.movementHoldActive);
        // The press after arming swaps in suggestTimerAdapter while the popup stays open.
        press(row(0), KeyEvent.KEYCODE_DPAD_UP);
        AppStarter.runMainLooper(100);
        assertSame(menu.suggestTimerAdapter, StyledMovementButtonMenu.settingsList.getAdapter());
        assertTrue(menu.mainPopup.isShowing());
    }
}
