/*
 * Handles keys for one row of the movement timer list. X goes to the menu listener. Left, Delete
 * and Escape close the popup and hide the controller. Right closes the popup, shows all channels
 * and tells the listener. Up on the first row and Down on the last row use the guardEndMillis
 * timestamp and the hold flags kept on adapter.menu. An edge press arms a flag, and the press
 * after that opens the suggest timer menu. Every Up or Down press restarts the menu's auto-hide
 * timer.
 */
package com.dradario.relaxoplayer

import android.view.KeyEvent
import android.view.View

import androidx.media3.common.util.Assertions

import timber.log.Timber

class MovementTimerAdapterKeyListener(private val adapter: StyledMovementButtonMenu.MovementTimerAdapter, private val position: Int) :
    View.OnKeyListener {
    override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_X -> {
                    adapter.menu!!.listener!!.onXKey()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ESCAPE -> {
                    adapter.menu!!.mainPopup!!.dismiss()
                    // The controller view is optional here: a null one is skipped, and the popup
                    // still closes.
                    adapter.menu!!.controllerView?.hideImmediately()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    Timber.d("press right on any entry, go to other menu")
                    adapter.menu!!.mainPopup!!.dismiss()
                    adapter.menu!!.showAllChannels(-1)
                    adapter.menu!!.listener!!.onRightKey()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    adapter.menu!!.run {
                        // Removing the pending hide before posting a new one keeps only one hide
                        // queued. The popup then closes menuHideDelayMs after the last Up press,
                        // not the first.
                        handler!!.removeCallbacks(hideWindowTask)
                        handler!!.postDelayed(hideWindowTask, menuHideDelayMs.toLong())
                        if (position == 0) {
                            if(movementHoldActive) {
                                Timber.d("press up on last entry, go to other menu")
                                // The hide that was just posted is cancelled so that it cannot
                                // close the suggest menu about to be shown.
                                handler!!.removeCallbacks(hideWindowTask)
                                showMenu(
                                    suggestTimerAdapter,
                                    Assertions.checkNotNull(channelsButton),
                                    expand = true,
                                    switchPlaylist = true
                                )
                                return true
                            } else if (!event.isLongPress) {
                                // The flag is armed only when the previous edge press was more
                                // than 400 ms ago. A press at t=1600 after one at t=1000 gives 600
                                // > 400 and sets movementHoldActive. A press at t=1300 only
                                // refreshes the timestamp. When guardEndMillis is not above 0, the
                                // press just records the time.
                                if (guardEndMillis > 0L) {
                                    if (System.currentTimeMillis() - guardEndMillis > 400L) movementHoldActive =
                                        true
                                }
                                guardEndMillis = System.currentTimeMillis()
                                return true
                            }
                        } else {
                            // Pressing Up away from the first row resets the guard, so an earlier
                            // edge press does not count toward arming.
                            guardEndMillis = -1
                        }
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    adapter.menu!!.run {
                    handler!!.removeCallbacks(hideWindowTask)
                    handler!!.postDelayed(hideWindowTask, menuHideDelayMs.toLong())
                    if (position == adapter.labels!!.size - 1) {
                        if (shutdownHoldActive) {
                            Timber.d("press down on last entry (movement), go to other menu")
                            handler!!.removeCallbacks(hideWindowTask)
                            showMenu(
                                suggestTimerAdapter,
                                Assertions.checkNotNull(channelsButton),
                                expand = true,
                                switchPlaylist = true
                            )
                            return true
                        } else if (!event.isLongPress) {
                            if (guardEndMillis > 0L) {
                                if (System.currentTimeMillis() - guardEndMillis > 400L) shutdownHoldActive =
                                    true
                            }
                            // This branch has no return, so Down on the last row falls through to
                            // return false and the key still reaches default handling.
                            guardEndMillis = System.currentTimeMillis()
                        }
                    } else {
                        guardEndMillis = -1
                    }
                    }
                }
            }
        }
        return false
    }
}
