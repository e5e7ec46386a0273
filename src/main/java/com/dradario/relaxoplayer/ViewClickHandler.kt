/*
 * Shared click listener whose integer type chooses the view it serves; the target is cast to
 * match. Type 0 maps a row of the movement menu to a submenu. Type 1 opens or closes the control
 * view's movement submenu. Type 2 unlocks a locked screen. Any other type signs the user out of
 * the account menu. The logout branch undoes what AccountButtonClickListener's sign-in branch
 * sets.
 */
package com.dradario.relaxoplayer

import android.view.View
import androidx.media3.common.util.Assertions
import timber.log.Timber

class ViewClickHandler(private val type: Int, private val target: Any): View.OnClickListener {
    @Override
    override fun onClick(v: View?) {
        when(type) {
            0 -> {
                target as StyledMovementButtonMenu.MovementViewHolder
                val menu = target.menu
                // The row is the holder's adapter position. Rows 0 to 2 open the suggest, movement
                // and shutdown timer lists anchored on channelsButton, row 3 replaces the main
                // popup with all channels, row 4 opens the folder list, and any later row closes
                // the popup and hides the controller. checkNotNull throws if channelsButton is
                // null.
                when(target.adapterPosition) {
                    0 -> menu.showMenu(menu.suggestTimerAdapter, Assertions.checkNotNull(menu.channelsButton), expand = true, switchPlaylist = true)
                    1 -> menu.showMenu(menu.movementTimerAdapter, Assertions.checkNotNull(menu.channelsButton), expand = true, switchPlaylist = true)
                    2 -> menu.showMenu(menu.shutdownTimerAdapter, Assertions.checkNotNull(menu.channelsButton), expand = true, switchPlaylist = true)
                    3 -> { menu.mainPopup.dismiss(); menu.showAllChannels(3); menu.listener.onSubmenuOpened() }
                    4 -> { menu.showFolderList(menu.folderListAdapter, Assertions.checkNotNull(menu.channelsButton)); menu.listener.onSubmenuOpened() }
                    else -> { menu.mainPopup.dismiss(); menu.controllerView?.hide() }
                }
            }
            1 -> {
                target as StyledPlayerControlView.MovementViewHolder
                val controlView = target.controlView
                // Only the first row opens the submenu; every other row just closes the movement
                // window.
                if (target.adapterPosition == 0)
                    controlView.showSubmenu(controlView.movementAdapter, Assertions.checkNotNull(controlView.movementButton))
                else
                    controlView.movementWindow.dismiss()
            }
            2 -> {
                target as CustomPlayerView
                // When the screen is already unlocked, a click does nothing. When it is locked,
                // the click clears the static flag, shows overlay text for 1400 ms and resets the
                // lock icon.
                if (PlayerActivity.isScreenLocked) {
                    PlayerActivity.isScreenLocked = false
                    Utils.showOverlayText(target, "", 1400)
                    target.setIconLock(false)
                }
            }
            else -> {
                target as StyledQuickAccountMenuButton
                Timber.d("sign out clicked")
                // The flag is set to false and the view visibility changes are the reverse of the
                // sign-in branch, so the menu returns to its signed-out layout.
                target.preferences.edit().putBoolean("loggedIn", false ).apply()
                target.signOut?.visibility = View.GONE
                target.signIn?.visibility = View.VISIBLE
                target.tagline?.visibility = View.VISIBLE
                target.username?.visibility = View.GONE
            }
        }
    }
}
