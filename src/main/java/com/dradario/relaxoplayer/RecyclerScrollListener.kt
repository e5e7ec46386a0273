/*
 * Stops the menu window's auto-hide while a RecyclerView scrolls: non-idle states cancel
 * hideWindowTask and idle reschedules it, so the window hides menuHideDelayMs after scrolling
 * stops.
 */
package com.dradario.relaxoplayer

import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber

class RecyclerScrollListener(val menu: StyledMovementButtonMenu)
    : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            Timber.d("detected idle state of window")
            menu.handler.removeCallbacks(menu.hideWindowTask)
            menu.handler.postDelayed(menu.hideWindowTask, menu.menuHideDelayMs.toLong())
        } else {
            menu.handler.removeCallbacks(menu.hideWindowTask)
        }

    }
}
