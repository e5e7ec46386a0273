/*
 * Runs when its popup closes: resets the folder adapter's surf state to slot 0, previous slot -1
 * and an empty key, and clears the current row's highlight. If the main popup is not showing
 * either, it hides the controller and cancels a pending hide, then reschedules a hide after 200 ms
 * if the controller still reports visible, or hides the navigation bar.
 */
package com.dradario.relaxoplayer

import android.widget.PopupWindow
import timber.log.Timber

class PopupDismissListener (val menu: StyledMovementButtonMenu)
    : PopupWindow.OnDismissListener{

    override fun onDismiss() {
        Timber.d("groupChansWindow onDismiss resets surfing index")
        menu.folderListAdapter.surfSlot = 0
        menu.folderListAdapter.lastSurfSlot = -1
        menu.folderListAdapter.selectedKey = ""
        menu.folderListView.currentRow.refreshDrawableState()
        menu.folderListView.resetSurfView()
        menu.folderListAdapter.applySurfHighlight(menu.folderListView.currentRow, false)

        if (!menu.mainPopup.isShowing) {
            menu.controllerView.hide()
            // cancel a pending controller hide
            menu.handler.removeCallbacks(menu.hideControllerTask)
            if (menu.controllerView.isVisible) {
                // hack: hide the controller again after a short delay
                Timber.d("hack delay hide controller/infobar")
                menu.handler.postDelayed(menu.hideControllerTask, 200)
            } else {
                // disable navigation bar if it is on
                Utils.hideNavigationBar(menu.listener.getActivity(), PlayerActivity.playerView)
            }
        }
    }
}
