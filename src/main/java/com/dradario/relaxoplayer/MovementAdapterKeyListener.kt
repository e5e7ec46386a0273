/*
 * Handles keys for one row of the movement list. Delete, Escape, Left and Right close the popup,
 * and Up on the top row wraps focus to the bottom row. Returning false passes the key on to
 * default focus handling.
 */
package com.dradario.relaxoplayer

import android.view.KeyEvent
import android.view.View

import timber.log.Timber

class MovementAdapterKeyListener(private val adapter: StyledMovementButtonMenu.MovementAdapter, private val position: Int) :
    View.OnKeyListener {
    override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            Timber.d("keydown press any")
            when (keyCode) {
                KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    adapter.menu!!.mainPopup!!.dismiss()
                    return true
                }

                // Up on the first entry moves focus to the last entry
                KeyEvent.KEYCODE_DPAD_UP -> if (position == 0) {
                    // Takes the list's focusables in downward order and picks the entry at
                    // titles.size - 1, so the list must expose at least that many focusable views.
                    val focusables: ArrayList<View>
                    focusables = ArrayList(StyledMovementButtonMenu.settingsList!!.getFocusables(View.FOCUS_DOWN))
                    focusables[adapter.titles!!.size - 1].requestFocus()
                    return true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> return false
            }
        }
        return false
    }
}
