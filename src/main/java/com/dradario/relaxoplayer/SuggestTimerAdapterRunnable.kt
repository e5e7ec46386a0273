/*
 * Closes the popup when the focused row of settingsList is the first row or matches the waypoint
 * service's lastPosition. Otherwise it does nothing.
 */
package com.dradario.relaxoplayer

import androidx.recyclerview.widget.RecyclerView

import timber.log.Timber

class SuggestTimerAdapterRunnable(private val adapter: StyledMovementButtonMenu.SuggestTimerAdapter) : Runnable {
    override fun run() {
        var laterPosition = StyledMovementButtonMenu.settingsList.getChildAdapterPosition(StyledMovementButtonMenu.settingsList!!.focusedChild)
        Timber.d("laterPosition $laterPosition")
        if (laterPosition == 0 || laterPosition == adapter.menu!!.waypointService!!.lastPosition) {
            adapter.menu!!.mainPopup!!.dismiss()
        }
    }
}
