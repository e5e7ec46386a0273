/*
 * Handles key-down events for the expandable folder list in the groups popup of
 * StyledMovementButtonMenu. Left acts on the selected row in one of three ways chosen by its
 * layout, right collapses open groups and closes the popup once none are open, X goes to the
 * listener's handleXKey, and Delete or Escape close the popup. These keys are consumed except in
 * two early returns of the folder case; other keys and key-up events return false.
 */
package com.dradario.relaxoplayer

import android.view.KeyEvent
import android.view.View
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import timber.log.Timber

class MenuKeyListener(val menu: StyledMovementButtonMenu) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            Timber.d("keydown press any112")
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                menu.folderListView.listView.selectedItemPosition
                Timber.d("left press,,, ${menu.folderListView.listView.selectedId}")
                val gotView: View? = menu.folderListView.listView.selectedView
                if (gotView != null) {
                    val chanItem: LinearLayout? = gotView.findViewById(R.id.encapsulate) // could be name of category instead!
                    // The branch depends on R.id.encapsulate: with a background the row is treated
                    // as a channel, without one it is matched against the playlist, and a row
                    // lacking it is treated as a folder header.
                    if (chanItem?.background != null) {
                        // its a channel, and not a category...
                        menu.folderListAdapter.lastSurfSlot = menu.folderListAdapter.surfSlot
                        menu.folderListAdapter.surfSlot = (menu.folderListAdapter.lastSurfSlot + 1) % 4
                        menu.folderListView.currentRow.findViewById<View>(R.id.surfist)!!.visibility = View.INVISIBLE

                        menu.folderListAdapter.applySurfHighlight(gotView, false)
                        // repaint
                        menu.folderListAdapter.notifyDataSetChanged()
                    } else if (chanItem != null) {

                        // Both reads use !!, so this row layout must contain chan_name and
                        // chan_num.
                        val channelName = gotView.findViewById<TextView>(R.id.chan_name)!!.text.toString()
                        val channelNumber = gotView.findViewById<TextView>(R.id.chan_num)!!.text.toString()
                        // now check the playlist for the index, and then play that url
                        Timber.d("name $channelName")
                        val myLot = menu.playlistListManager.currentPlaylist.names
                        Timber.d("myLot ${myLot.size}")

                        // Every entry is checked and the last match wins. An entry matches if,
                        // lowercased, it ends with or contains the name, or starts with the number
                        // and a space when a number is shown: number 5 matches "5 World" by number
                        // but "50 World" does not.
                        var idFoundInList = -1
                        for (i in myLot.indices) {
                            Timber.d("myLot $i: ${myLot[i]}")
                            if (myLot[i].lowercase(Locale.getDefault()).endsWith(channelName.lowercase(Locale.getDefault())) ||
                                myLot[i].lowercase(Locale.getDefault()).contains(channelName.lowercase(Locale.getDefault())) ||
                                (channelNumber.isNotEmpty() && myLot[i].lowercase(Locale.getDefault()).startsWith("$channelNumber "))
                            ) {
                                idFoundInList = i
                            }
                        }
                        Timber.d("idFoundInList $idFoundInList")
                        // Nothing happens when no entry matched or its URL is null; otherwise the
                        // popup closes before the channel is passed on.
                        if (idFoundInList >= 0) { // found some
                            val foundUrl = menu.playlistListManager.currentPlaylist.urls[idFoundInList]
                            Timber.d("url $foundUrl")
                            if (foundUrl != null) {
                                menu.groupsPopup.dismiss()
                                menu.listener.onChannelChosen(3, foundUrl)
                            }
                        }
                    } else {

                        Timber.d("folder is selected presumable")
                        // A missing parent_txt or an empty folderNames returns false; a title not
                        // in folderNames does nothing but still consumes the key; a found one
                        // toggles that group open or closed.
                        val parentTextNode = gotView.findViewById<TextView>(R.id.parent_txt) ?: return false // theoretically can be null
                        if (menu.folderNames.size == 0) return false
                        val folderName = parentTextNode.text.toString()
                        Timber.d("folderName $folderName")
                        val groupIndex = menu.folderNames.indexOf(folderName)
                        Timber.d("groupIndex $groupIndex")
                        if (groupIndex >= 0) {
                            if (menu.folderListView.listView.isGroupExpanded(groupIndex)) {
                                menu.folderListView.listView.collapseGroup(groupIndex)
                            } else {
                                menu.folderListView.listView.expandGroup(groupIndex)
                            }
                        }
                    }
                }
                return true
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Right acts only when a row is selected; the positions and guesswork value
                    // computed below are only written to the log.
                    val foundSelected = menu.folderListView.listView.selectedView
                    if (foundSelected != null) {
                        val position = menu.folderListView.listView.getPositionForView(foundSelected).toLong()
                        val selectedItemPosition = menu.folderListView.listView.selectedItemPosition.toLong()
                        val gottenID = menu.folderListView.listView.selectedId
                        if (position != ExpandableListView.PACKED_POSITION_VALUE_NULL) {
                            // Extract the group and child numbers from the packed position
                            val groupPosition = ExpandableListView.getPackedPositionGroup(selectedItemPosition)
                            val childPosition = ExpandableListView.getPackedPositionChild(selectedItemPosition)
                            val flattedIndex = menu.folderListView.listView.getFlatListPosition(selectedItemPosition)
                            val fix = menu.folderListView.listView.getExpandableListPosition(flattedIndex)
                            val groupsize = menu.folderNames.size
                            Timber.d("groupsize now: $groupsize")
                            // Each group index from 0 through folderNames.size is collapsed while
                            // open ones are counted, so with groups open the first right press
                            // only collapses them and a second press, finding none open, dismisses
                            // the popup.
                            var numberExpanded = 0
                            for (i in 0..groupsize) {
                                Timber.d("i: $i")
                                if (menu.folderListView.listView.isGroupExpanded(i)) {
                                    numberExpanded += 1
                                }
                                // always close all
                                menu.folderListView.listView.collapseGroup(i)
                            }
                            if (numberExpanded == 0) {
                                menu.groupsPopup.dismiss()
                            }

                            val guesswork = menu.folderListAdapter.getGroupIdFromFlatId(selectedItemPosition.toInt())
                            Timber.d("guesswork: $guesswork")
                            Timber.d("packedPosition: $position")
                            Timber.d("packedPosition2: $selectedItemPosition")
                            Timber.d("packedPosition3: $gottenID")
                            Timber.d("flatty: $flattedIndex")
                            Timber.d("exe: $fix")
                            Timber.d("Group: $groupPosition, Child: $childPosition")
                            menu.folderListView.listView.collapseGroup(0)
                        } else {
                            Timber.d("No group or child is focused.")
                        }
                    } else {
                        Timber.d("No view is focused.")
                    }
                Timber.d("right pressffff, v$v")
                return true
            } else if (keyCode == KeyEvent.KEYCODE_X) {
                menu.listener.handleXKey()
                return true
            } else if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                menu.groupsPopup.dismiss()
                return true
            }

        }
        return false
    }
}
