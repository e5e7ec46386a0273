/*
 * Tracks scrolling and selection in the folder list to drive the surf highlight and groups timers.
 * State changes restart dismissGroupsTask unless keepScreenAliveWhenWaiting is set. Each onScroll
 * records the scroll direction in the adapter's phase and, when the selected row changes, moves
 * the highlight to it, stores its programme description and schedules showGroupChansTask after
 * tinyDelayMs.
 */
package com.dradario.relaxoplayer

import android.view.View
import android.widget.AbsListView
import timber.log.Timber

class ScrollListener(val menu: StyledMovementButtonMenu) : AbsListView.OnScrollListener {

    /**
     * First visible index from the previous onScroll, used to tell the scroll direction.
     */
    private var lastFirstVisible: Int = 0

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        if (scrollState == 1 && !PlayerActivity.keepScreenAliveWhenWaiting) {
            menu.folderListView.resetSurfView()
        }
        // SCROLL_STATE_IDLE is 0, the lowest state, so every state change restarts the dismiss
        // timer, not only the return to idle.
        if (scrollState >= AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !PlayerActivity.keepScreenAliveWhenWaiting) {
            menu.handler.removeCallbacks(menu.dismissGroupsTask)
            menu.handler.postDelayed(menu.dismissGroupsTask, menu.menuHideDelayMs.toLong())
        }
    }

    /**
     * Row that last received the surf highlight; replaced only by a non-null selection.
     */
    var surfingView: View? = null
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // first visible line index, number of visible lines, total
        if (firstVisibleItem > (lastFirstVisible))
            menu.folderListAdapter.phase = 1
        else if (firstVisibleItem < (lastFirstVisible))
            menu.folderListAdapter.phase = -1
        lastFirstVisible = firstVisibleItem

        val selectedView = view.selectedView

        if (surfingView != null && surfingView != selectedView) {
            Timber.d("now stop show surfing for")
            menu.folderListAdapter.hackStopShowSurfingFor(surfingView)
        } else if (selectedView != null) {
            Timber.d("else same show surfing for on double up")
            menu.folderListAdapter.applySurfHighlight(selectedView, false)
        }

        if (selectedView != null) {
            if (surfingView != selectedView) {
                Timber.d("now show surfing for")

                menu.folderListAdapter.applySurfHighlight(selectedView, false)

                // keep the programme description of the newly selected row, or empty if there is none
                val progDesc = menu.folderListAdapter.getProgDescByTag(selectedView.tag)
                menu.pendingChannelName = progDesc ?: ""

                menu.folderListView.resetSurfView()

                menu.handler.removeCallbacks(menu.showGroupChansTask)
                menu.handler.postDelayed(menu.showGroupChansTask, menu.tinyDelayMs.toLong())
            }

            surfingView = selectedView
        }
    }
}
