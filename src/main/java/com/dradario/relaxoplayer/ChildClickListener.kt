/*
 * Child-click handler that closes the groups popup when surfSlot modulo 4 is 0, otherwise rebuilds
 * the folder list from the current playlist, and never consumes the click.
 */
package com.dradario.relaxoplayer

import android.view.View
import android.widget.ExpandableListView

class ChildClickListener(val menu: StyledMovementButtonMenu)
    : ExpandableListView.OnChildClickListener {

    override fun onChildClick(parent: ExpandableListView?, v: View?, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        if (menu.folderListAdapter.surfSlot % 4 == 0) {
            menu.groupsPopup.dismiss()
        } else {
            // if surfing inside groups-chans, refresh surfing current group
            menu.updateFolderList(menu.playlistListManager.currentPlaylist)
        }
        return false
    }
}
