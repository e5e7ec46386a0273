/*
 * Refreshes the all-channels list, moves focus onto its middle visible row and then scrolls back
 * to the clicked position. MovementClickListener posts it 700 ms after an immediate slot
 * assignment, once the list has had time to rebind. It works on the static
 * StyledMovementButtonMenu.settingsList, so that list must be set when it runs.
 */
package com.dradario.relaxoplayer;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import timber.log.Timber;

public final class FocusRestoreRunnable implements Runnable {
    public final StyledMovementButtonMenu.AllChannelsAdapter adapter;
    public final View view;
    public final int position;

    public FocusRestoreRunnable(StyledMovementButtonMenu.AllChannelsAdapter adapter, View view, int position, View view2) {
        this.adapter = adapter;
        this.view = view;
        this.position = position;
    }

    @Override
    public final void run() {

        // The channel data is rebuilt before notifyDataSetChanged so the adapter binds the new
        // entries rather than the stale ones.
        this.adapter.this$0.refreshAllChannels();


        Timber.d("focusables size down before notify " + StyledMovementButtonMenu.settingsList.getFocusables(View.FOCUS_DOWN).size());
        adapter.notifyDataSetChanged();
        Timber.d(RelaxHelpers.logAndBuild(RelaxHelpers.logAndConcatInt("am i focused later? " + this.view.isFocused(), new Object[0], "lastPos ", position), new Object[0], "movementView.getChildCount() ").append(StyledMovementButtonMenu.settingsList.getChildCount()).toString());
        // Logged only: the position is mapped onto a laid-out child index, e.g. position 23 with
        // 10 children gives 3.
        Timber.d("whereWeMoveFocusToPos " + position % StyledMovementButtonMenu.settingsList.getChildCount());

        // focus the middle visible child
        int middle = StyledMovementButtonMenu.settingsList.getChildCount() / 2;
        // Child indices count only the rows currently laid out, so with 9 visible rows middle is 4
        // whatever the adapter position is; with no child there the whole focus step is skipped.
        if (StyledMovementButtonMenu.settingsList.getChildAt(middle) != null) {
            Timber.d(RelaxHelpers.logAndBuild(RelaxHelpers.logAndBuild("testing single item change after focus", new Object[0], "new has focus? ").append(StyledMovementButtonMenu.settingsList.getChildAt(middle).hasFocus()).toString(), new Object[0], "mv has the focus? ").append(StyledMovementButtonMenu.settingsList.hasFocus()).toString());
            RecyclerView settingsList = StyledMovementButtonMenu.settingsList;
            // Focus is requested through the parent, then on the child itself, then on the
            // matching entry of the downward focusables list, in that order.
            settingsList.requestChildFocus(settingsList.getChildAt(middle), null);
            StyledMovementButtonMenu.settingsList.getChildAt(middle).requestFocus();
            if (StyledMovementButtonMenu.settingsList.getFocusables(View.FOCUS_DOWN).get(middle) != null) {
                StyledMovementButtonMenu.settingsList.getFocusables(View.FOCUS_DOWN).get(middle).requestFocus();
            }
            Timber.d(RelaxHelpers.logAndBuild("now has focus? " + StyledMovementButtonMenu.settingsList.getChildAt(middle).hasFocus(), new Object[0], "mv still has the focus? ").append(StyledMovementButtonMenu.settingsList.hasFocus()).toString());
            // Both scrolls are issued back to back; the later call, to the clicked position,
            // decides which item ends up in view.
            StyledMovementButtonMenu.settingsList.scrollToPosition(middle);
            StyledMovementButtonMenu.settingsList.scrollToPosition(position);
        }
    }
}
