/*
 * Handles D-pad keys on the edge buttons of the account menu. Type 0 closes the popup on a left
 * press and any other type closes it on a right press, so focus leaves the menu instead of
 * wrapping around.
 */
package com.dradario.relaxoplayer

import android.view.KeyEvent
import android.view.View
import timber.log.Timber

class AccountButtonKeyListener(
    private val button: StyledQuickAccountMenuButton,
    private val type: Int,): View.OnKeyListener {
    @Override
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        return when(type) {
            0 -> {
                // Only ACTION_DOWN is consumed, so the matching key-up returns false. The event is
                // dereferenced with !!, so a non-null KeyEvent is assumed.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event!!.action == KeyEvent.ACTION_DOWN) {
                    Timber.d( "left press on left most button")
                    button.accountMenuWindow?.dismiss()
                    true
                } else {
                    false
                }
            }
            else -> {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event!!.action == KeyEvent.ACTION_DOWN) {
                    Timber.d( "right press")
                    button.accountMenuWindow?.dismiss()
                    true
                } else {
                    false
                }
            }
        }
    }
}
