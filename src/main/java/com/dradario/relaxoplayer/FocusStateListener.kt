/*
 * Reacts to focus changes in one of two menus, chosen by type. Type 0 restarts the hide timer of
 * the movement menu's groups. Any other type hides the account button's controller, using the
 * animated hide when the view gains focus and the immediate hide when it loses it.
 */
package com.dradario.relaxoplayer

import android.view.View
import android.view.ViewGroup
import timber.log.Timber

class FocusStateListener(private val group: ViewGroup, private val type: Int) : View.OnFocusChangeListener {
    @Override
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        when (type) {
            0 -> { val menu = group as StyledMovementButtonMenu
                Timber.d( "detected focus state of group window")
                // Removing the pending task before posting means each focus change pushes the
                // dismissal back by the full delay, with one task queued at most.
                menu.handler.removeCallbacks(menu.dismissGroupsTask)
                menu.handler.postDelayed(menu.dismissGroupsTask, menu.menuHideDelayMs) }
            else -> { val button = group as StyledQuickAccountMenuButton
                if (hasFocus) button.controller?.hide()
                else button.controller?.hideImmediately() }
        }
    }
}
