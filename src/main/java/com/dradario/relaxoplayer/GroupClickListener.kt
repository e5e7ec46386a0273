package com.dradario.relaxoplayer

import android.view.View
import android.widget.ExpandableListView
import timber.log.Timber

/**
 * Tapping any group only keeps the groups window open, and which group was tapped is ignored.
 */
class GroupClickListener(val menu: StyledMovementButtonMenu)
    : ExpandableListView.OnGroupClickListener {

    override fun onGroupClick(parent: ExpandableListView?, v: View?, groupPosition: Int, id: Long): Boolean {
        Timber.d("onGroupClick ")
        menu.keepGroupsWindowAlive() // we dont care of course which group it is
        // consume the event, so no default expanding/collapsing happens
        return true
    }
}
