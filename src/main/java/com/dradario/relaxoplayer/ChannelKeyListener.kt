/*
 * Handles key presses on one entry of the channel grid of StyledMovementButtonMenu, the entry at
 * index position. Only key-down events are acted on. Most branches read and write state kept on
 * adapter.menu, such as the hold flags, guardEndMillis and the hide timers on its handler, or the
 * static wasDismissed flag, so listeners on other entries see the same values. Returning false
 * lets the framework's default handling of the key run.
 */
package com.dradario.relaxoplayer

import android.view.KeyEvent
import android.view.View
import androidx.media3.common.util.Assertions
import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber

class ChannelKeyListener(
    val adapter: StyledMovementButtonMenu.AllChannelsAdapter,
    val position: Int
): View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_X) {
                adapter.menu.listener.handleXKey()
                return true
            } else if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                Timber.d("key press KEYCODE_DPAD_RIGHT")
                adapter.menu.mainPopup.dismiss()

                return true
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Up and down both set wasDismissed and push the window's auto-hide back to
                // menuHideDelayMs from now.
                StyledMovementButtonMenu.wasDismissed = true

                // delay the hiding of the window
                adapter.menu.handler.removeCallbacks(adapter.menu.hideWindowTask)
                adapter.menu.handler.postDelayed(adapter.menu.hideWindowTask, adapter.menu.menuHideDelayMs.toLong())

                if (position == 0) { // up arrow pressed on the first entry
                    if (adapter.menu.movementHoldActive) {
                        Timber.d("press up on last entry, go to other menu")
                        val animationTimerAdapter = adapter.menu.movementTimerAdapter
                        adapter.menu.showMenu(animationTimerAdapter, Assertions.checkNotNull(adapter.menu.channelsButton), true, true)
                        return true
                    } else if (!event.isLongPress) {
                        // a second press after more than 400 ms arms the switch to the other menu
                        if (adapter.menu.guardEndMillis > 0 && System.currentTimeMillis() - adapter.menu.guardEndMillis > 400) {
                            adapter.menu.movementHoldActive = true
                        }
                        // Every short press stores its time, so arming takes two presses more than
                        // 400 ms apart: presses at t=1000 and t=1500 arm it (500 > 400), and the
                        // next up press opens the timer menu.
                        adapter.menu.guardEndMillis = System.currentTimeMillis()
                        return true
                    } else {
                        return false
                    }
                } else {
                    // Any other entry clears the timestamp, so the two-press count starts over;
                    // guardEndMillis is shared with the down branch.
                    adapter.menu.guardEndMillis = -1
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                StyledMovementButtonMenu.wasDismissed = true
                adapter.menu.handler.removeCallbacks(adapter.menu.hideWindowTask)
                adapter.menu.handler.postDelayed(adapter.menu.hideWindowTask, adapter.menu.menuHideDelayMs.toLong())

                if (position == adapter.channelNames.size -1) { // down arrow pressed on last entry
                    // Same two-press scheme with shutdownHoldActive, but onSwitchToTimerMenu is
                    // called first, and a short press here falls through to return false
                    // unconsumed.
                    if (adapter.menu.shutdownHoldActive) {
                        Timber.d("press down on last entry, go to other menu")
                        adapter.menu.listener.onSwitchToTimerMenu()
                        val animationTimerAdapter = adapter.menu.movementTimerAdapter
                        adapter.menu.showMenu(animationTimerAdapter, Assertions.checkNotNull(adapter.menu.channelsButton), true, true)
                        return true
                    } else if (!event.isLongPress) {
                        if (adapter.menu.guardEndMillis > 0 && System.currentTimeMillis() - adapter.menu.guardEndMillis > 400) {
                            adapter.menu.shutdownHoldActive = true
                        }
                        adapter.menu.guardEndMillis = System.currentTimeMillis()
                    }

                } else {
                    adapter.menu.guardEndMillis = -1
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // With 10 channels and columnCount 3 the test below passes for 1, 2, 4, 5, 7 and
                // 8: 0 and 9 are the ends, and 3 and 6 lie in the first column below index 10 − 3
                // = 7.
                val channelCount = adapter.channelNames.size
                // not on the first or last entry, and not on the first column unless in the last row
                if (position != 0 && position != channelCount - 1 &&
                    (position % adapter.columnCount != 0 || position >= channelCount - adapter.columnCount)
                ) {
                    val parent = v!!.parent as RecyclerView
                    // Until wasDismissed is set, left moves focus to the next entry, or scrolls to
                    // position + 2 when that entry has no focusable yet, restarts focusMoveTask
                    // for 5 s and leaves the key unconsumed.
                    if (!StyledMovementButtonMenu.wasDismissed) {
                        if (parent.getFocusables(View.FOCUS_DOWN).size > position + 1) {
                            parent.getFocusables(View.FOCUS_DOWN)[position + 1].requestFocus()
                        } else {
                            parent.scrollToPosition(position + 2)
                        }
                        adapter.menu.handler.removeCallbacks(adapter.menu.focusMoveTask)
                        adapter.menu.handler.postDelayed(adapter.menu.focusMoveTask, 5000)
                        adapter.notifyItemChanged(position)
                        return false
                    }
                    // Once wasDismissed is set, left passes this entry's URL, if any, to
                    // onChannelChosen and consumes the key.
                    Timber.d("press left on any other entry, go to timer menu and select it as suggestion if none")
                    val url = adapter.channelUrls[position]
                    if (url != null) {
                        adapter.menu.listener.onChannelChosen(3, url)
                    }
                    return true
                }
                // Entries failing the test cycle surfSlot through 0, 1, 2, 3 and back to 0.
                adapter.surfSlot = (adapter.surfSlot + 1) % 4
                adapter.notifyItemChanged(position)
                return false
            }
        }
        return false
    }
}
