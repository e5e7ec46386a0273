/*
 * Handles keys for the shutdown timer list. Left, Delete and Escape close the popup, and X is
 * passed to the menu listener. Every other key returns false and goes to default handling.
 */
package com.dradario.relaxoplayer

import android.view.KeyEvent
import android.view.View

class ShutdownTimerAdapterKeyListener(private val adapter: StyledMovementButtonMenu.ShutdownTimerAdapter) :
    View.OnKeyListener {
    override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ESCAPE -> {
                    adapter.menu!!.mainPopup!!.dismiss()
                    return true
                }
                KeyEvent.KEYCODE_X -> {
                    adapter.menu!!.listener!!.onXKey()
                    return true
                }
            }
        }
        return false
    }
}
