/*
 * Handles keys for one row of the suggest timer list. X goes to the menu listener, and Left,
 * Delete and Escape close the popup. Right switches the popup to the movement timer list. Up on
 * the first row and Down on the last row use guardEndMillis and the hold flags on adapter.menu. An
 * edge press more than 400 ms after the previous one arms a flag, and the next edge press switches
 * to the movement timer list. Unlike the movement timer listener, this one never restarts the
 * auto-hide timer.
 */
package com.dradario.relaxoplayer

import android.view.KeyEvent
import android.view.View

import androidx.media3.common.util.Assertions

import timber.log.Timber

class SuggestTimerAdapterKeyListener(private val adapter: StyledMovementButtonMenu.SuggestTimerAdapter, private val position: Int) :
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
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    Timber.d("press right on any entry, go to other menu")
                    // Right switches lists without dismissing first. showMenu gets the movement
                    // timer adapter and uses the checked channelsButton as its anchor.
                    adapter.menu!!.run {
                        showMenu(
                            movementTimerAdapter,
                            Assertions.checkNotNull(channelsButton),
                            expand = true,
                            switchPlaylist = true
                        )
                    }
                    return true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (position == 0) {
                        if(adapter.menu!!.movementHoldActive) {
                            Timber.d("press up on last entry, go to other menu")
                            adapter.menu!!.run {
                                showMenu(
                                    movementTimerAdapter,
                                    Assertions.checkNotNull(channelsButton),
                                    expand = true,
                                    switchPlaylist = true
                                )
                            }
                            return true
                        } else if (!event.isLongPress) {
                            // Example: with the guard at 1000, a press at 1500 gives 500 > 400 and
                            // sets movementHoldActive. A press at 1200 only moves the guard to
                            // 1200. When the guard is not above 0, the press just records the
                            // time.
                            if (adapter.menu!!.guardEndMillis > 0L) {
                                if(System.currentTimeMillis() - adapter.menu!!.guardEndMillis > 400L) adapter.menu!!.movementHoldActive =
                                    true
                            }
                            adapter.menu!!.guardEndMillis = System.currentTimeMillis()
                            return true
                        }
                    } else {
                        // An Up press on any other row clears the guard, so the edge presses must
                        // follow each other with no move in between.
                        adapter.menu!!.guardEndMillis = -1
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (position == adapter.labels!!.size - 1) {
                        if(adapter.menu!!.shutdownHoldActive) {
                            Timber.d("press down on last entry, go to other menu")
                            adapter.menu!!.run {
                                showMenu(
                                    movementTimerAdapter,
                                    Assertions.checkNotNull(channelsButton),
                                    expand = true,
                                    switchPlaylist = true
                                )
                            }
                            return true
                        } else {
                            // Here the long-press check applies only to arming. A repeat event
                            // still refreshes guardEndMillis but cannot set shutdownHoldActive.
                            if (!event.isLongPress && adapter.menu!!.guardEndMillis > 0L) {
                                if(System.currentTimeMillis() - adapter.menu!!.guardEndMillis > 400L) adapter.menu!!.shutdownHoldActive =
                                    true
                            }
                            // This branch has no return, so Down on the last row still falls
                            // through to return false.
                            adapter.menu!!.guardEndMillis = System.currentTimeMillis()
                        }
                    } else {
                        adapter.menu!!.guardEndMillis = -1
                    }
                }
            }
        }
        return false
    }
}
