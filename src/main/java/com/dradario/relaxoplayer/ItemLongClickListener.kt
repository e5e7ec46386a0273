package com.dradario.relaxoplayer

import android.view.View
import android.widget.AdapterView
import timber.log.Timber

class ItemLongClickListener(val menu: StyledMovementButtonMenu)
    // implement here also to break long press and consume it
    : AdapterView.OnItemLongClickListener {

    /**
     * A long press also extends the groups window's lifetime, like any other interaction.
     */
    override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
        menu.keepGroupsWindowAlive()
        Timber.d("Consume the long press event (instead of single press)")
        return true // this consumes the event, it is NOT propagated further
    }
}
