/*
 * Handles a click on one row of the all-channels menu, working on the adapter's highlightIndex
 * (the slot being set, cycled through 0 to 3) and on state held by the enclosing menu through
 * this$0. Row 0 cycles the slot. Other rows within channelIds either assign the row's channel to
 * the slot at once, while PlayerActivity.keepScreenAliveWhenWaiting is set, or need a two-press
 * confirm tracked by pendingMovementIndex, guardEndMillis and suggestHoldActive. A position past
 * channelIds dismisses the popup. Tasks posted on the menu's handler hide the window, reset the
 * pending state or restore focus later.
 */
package com.dradario.relaxoplayer;

import android.view.View;

import timber.log.Timber;

public final class MovementClickListener implements View.OnClickListener {
    public final StyledMovementButtonMenu.AllChannelsAdapter adapter;
    public final int position;
    public final StyledMovementButtonMenu.SubMovementViewHolder holder;

    public MovementClickListener(StyledMovementButtonMenu.AllChannelsAdapter adapter, int position, StyledMovementButtonMenu.SubMovementViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        if (this.position == 0) {
            // first item cycles through the four slots
            this.adapter.highlightIndex = (this.adapter.highlightIndex + 1) % 4;

            // A positive guardEndMillis means an earlier press was stamped; the pending
            // hideWindowTask is then cancelled and, in this branch, not rescheduled.
            if (this.adapter.this$0.guardEndMillis > 0L) {
                this.adapter.this$0.handler.removeCallbacks(this.adapter.this$0.hideWindowTask);
            }
            if (!PlayerActivity.keepScreenAliveWhenWaiting) {
                this.adapter.applyHighlight(this.holder);
                this.adapter.notifyDataSetChanged();
                // Slots 0 and 1 count as undesirable when the row's state is 1, slots 2 and 3 when
                // it is 2; e.g. highlightIndex 3 with state 2 passes true to the overlay.
                boolean undesirableInSlot = false;
                if ((this.adapter.highlightIndex % 4 >= 2 && this.adapter.undesirableStates[this.position].intValue() == 2) || (this.adapter.highlightIndex % 4 < 2 && this.adapter.undesirableStates[this.position].intValue() == 1)) {
                    undesirableInSlot = true;
                }
                this.adapter.this$0.listener.showChannelOverlay(this.adapter.channelUrls[this.position], this.adapter.highlightIndex, true, false, undesirableInSlot);
            } else {
                // With keepScreenAliveWhenWaiting set, only row 0 is rebound and no overlay is
                // shown.
                this.adapter.notifyItemChanged(this.position);

            }

        } else if (this.position < this.adapter.channelIds.length) {
            if (PlayerActivity.keepScreenAliveWhenWaiting) {
                // Immediate assignment: pending waypoints are cleared, the channel's URL is looked
                // up by id and switched into the current slot; a null lookup sets nothing but the
                // slot still advances.
                this.adapter.this$0.waypointService.getPendingWaypoints().clear();
                Timber.d("am i focused right now " + view.isFocused());

                    String url = this.adapter.this$0.playlistListManager.lookupUrl(this.adapter.channelIds[this.position]);
                    if (url != null) {
                        this.adapter.this$0.listener.switchPrimaryUri(this.adapter.highlightIndex, url);
                    }
                    // Advances the slot after assigning: 0 becomes 1, 1 becomes 2, and 2 or 3 go
                    // back to 1, so slot 0 is reached again only by cycling row 0.
                    int index = this.adapter.highlightIndex;
                    if (index % 4 < 2) {
                        this.adapter.highlightIndex = index + 1;
                    } else if (index >= 2) {
                        this.adapter.highlightIndex = 1;
                    }
                    // The new slot is published to PlayerActivity, ActionRunnable(2) runs after
                    // 300 ms and the hide timer restarts with shortDelayMs.
                    PlayerActivity.selectedIndex = this.adapter.highlightIndex % 4;
                   this.adapter.this$0.handler.postDelayed(new ActionRunnable(2, this.adapter), 300);
                this.adapter.this$0.handler.removeCallbacks(this.adapter.this$0.hideWindowTask);
                this.adapter.this$0.handler.postDelayed(this.adapter.this$0.hideWindowTask, this.adapter.this$0.shortDelayMs);
                // restore focus and scroll position after the list is refreshed
                this.adapter.this$0.handler.postDelayed(new FocusRestoreRunnable(this.adapter, view, this.position, view), 700);
            } else {
                // The title colour is reset to white on each press; the first-press branch below
                // recolours it with static_label.
                this.holder.titleText.setTextColor(this.adapter.this$0.resources.getColor(R.color.white));
                // second press on the same item (or an item above the divider) confirms the choice
                if ((this.adapter.this$0.suggestHoldActive && this.adapter.this$0.pendingMovementIndex == this.holder.getAdapterPosition()) || this.position < this.adapter.dividerIndex) {
                    String url2 = this.adapter.this$0.playlistListManager.lookupUrl(this.adapter.channelIds[this.position]);
                    if (url2 != null) {
                        this.adapter.this$0.listener.switchPrimaryUri(this.adapter.highlightIndex, url2);
                    } else {
                        Timber.d("url of thing being set was null for some reason");
                    }

                    // After confirming, slots below 3 reopen the list at this row and hide it
                    // again after 5 seconds; slot 3 leaves no hide task pending.
                    this.adapter.this$0.handler.removeCallbacks(this.adapter.this$0.hideWindowTask);
                    if (this.adapter.highlightIndex < 3) {
                        this.adapter.this$0.showAllChannels(this.position);
                        this.adapter.this$0.handler.postDelayed(this.adapter.this$0.hideWindowTask, 1000 * 5);
                    }
                    Timber.d("double knock area");
                    // Clearing the pending index and cancelling resetStateTask ends the two-press
                    // cycle, so the next press on any row starts a new one.
                    this.adapter.this$0.suggestHoldActive = false;
                    this.adapter.this$0.pendingMovementIndex = -1;
                    this.adapter.this$0.lastConfirmMillis = System.currentTimeMillis();
                    this.adapter.this$0.handler.removeCallbacks(this.adapter.this$0.resetStateTask);
                } else {
                    // first press: remember the item and wait for a confirming press
                    if (this.adapter.this$0.pendingMovementIndex == -1 || this.adapter.this$0.pendingMovementIndex == this.holder.getAdapterPosition()) {
                        // suggestHoldActive is set only when no row is pending or this row is, and
                        // the last press was over 200 ms ago; the toast additionally needs a gap
                        // above 33900 ms.
                        if (System.currentTimeMillis() - this.adapter.this$0.guardEndMillis > 200) {
                            this.adapter.this$0.suggestHoldActive = true;
                        if (System.currentTimeMillis() - this.adapter.this$0.guardEndMillis > 33900) {
                            this.adapter.this$0.listener.showToast("Press again to set " + PlayerActivity.getKeyLabel(this.adapter.highlightIndex));
                        }
                        }
                    }
                    Timber.d("start knock area");
                    // Stamping guardEndMillis and the pending row after the checks makes the next
                    // press measure its gap from this one.
                    this.adapter.this$0.guardEndMillis = System.currentTimeMillis();
                    this.adapter.this$0.pendingMovementIndex = this.holder.getAdapterPosition();
                    this.holder.titleText.setTextColor(this.adapter.this$0.resources.getColor(R.color.static_label));

                    boolean undesirableInSlot = false;
                    // Rows with no URL show no overlay; the same slot rule as for row 0 decides
                    // the undesirable flag.
                    if (this.adapter.channelUrls[this.position] != null) {
                        if ((this.adapter.highlightIndex % 4 >= 2 && this.adapter.undesirableStates[this.position].intValue() == 2) || (this.adapter.highlightIndex % 4 < 2 && this.adapter.undesirableStates[this.position].intValue() == 1)) {
                            undesirableInSlot = true;
                        }
                        this.adapter.this$0.listener.showChannelOverlay(this.adapter.channelUrls[this.position], this.adapter.highlightIndex, true, false, undesirableInSlot);
                    }
                    // The 5-second resetStateTask is restarted, so each first press pushes it
                    // back.
                    this.adapter.this$0.handler.removeCallbacks(this.adapter.this$0.resetStateTask);
                    this.adapter.this$0.handler.postDelayed(this.adapter.this$0.resetStateTask, 5000);
                }
            }

        } else {
            // Positions at or past channelIds.length lie beyond the channel rows and close the
            // popup.
            this.adapter.this$0.mainPopup.dismiss();
        }
    }
}
