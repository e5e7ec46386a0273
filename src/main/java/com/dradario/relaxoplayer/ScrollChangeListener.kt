/*
 * Extends the menu window's auto-hide when a scroll happens more than 0.5 and less than 5 seconds
 * after lastConfirmMillis, unless keepScreenAliveWhenWaiting is set.
 */
package com.dradario.relaxoplayer

import android.view.View
import timber.log.Timber

class ScrollChangeListener(val menu: StyledMovementButtonMenu)
    : View.OnScrollChangeListener {
    override fun onScrollChange(
        v: View?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        val millis = System.currentTimeMillis() - menu.lastConfirmMillis
        if (!PlayerActivity.keepScreenAliveWhenWaiting && (millis) < 5000 && (millis) > 500) {
            Timber.d("detected a desire to keep the window open after recent channel set, for 30 secs")
            menu.handler.removeCallbacks(menu.hideWindowTask)
            menu.handler.postDelayed(menu.hideWindowTask, menu.menuHideDelayMs.toLong())
            // With -1 stored, later elapsed values exceed 5000, so one confirmation extends the
            // timer at most once.
            menu.lastConfirmMillis = -1 // reset here
            menu.confirmedMovementIndex = -333
        }

    }

}
