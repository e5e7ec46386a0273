/*
 * Logs a view's new left, top, right and bottom at debug level through Timber each time its layout
 * changes. The old bounds are received but not logged.
 */
package com.dradario.relaxoplayer

import android.view.View
import timber.log.Timber

class LayoutChangeLogger : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        Timber.d("Layout changed: $left, $top, $right, $bottom")
    }
}
