/*
 * Item-click listener that only logs the clicked position and does nothing else.
 */
package com.dradario.relaxoplayer

import android.view.View
import android.widget.AdapterView
import timber.log.Timber

class ItemClickListener : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        Timber.d("onItemClick ${position}")
    }
}
