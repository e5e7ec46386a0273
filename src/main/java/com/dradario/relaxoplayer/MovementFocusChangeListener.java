/*
 * Restyles a channel row of the all-channels menu when it gains or loses focus. On gain it shows
 * the channel overlay and marks the row with the icon of the current highlightIndex slot. On loss
 * it marks rows whose URI matches PlayerActivity.channelUris slots 0 to 2, or favourites, and
 * otherwise hides the mark and tints the title by the row's undesirable state. Two checks follow
 * in either direction: a row awaiting a confirming press keeps the static_label colour, and row 0
 * shows the help tip.
 */
package com.dradario.relaxoplayer;

import android.view.View;
import android.widget.ImageView;

import timber.log.Timber;

public final class MovementFocusChangeListener implements View.OnFocusChangeListener {
    public final StyledMovementButtonMenu.AllChannelsAdapter adapter;
    public final int position;
    public final StyledMovementButtonMenu.SubMovementViewHolder holder;
    public final String channelUri;

    public MovementFocusChangeListener(StyledMovementButtonMenu.AllChannelsAdapter adapter, int position, StyledMovementButtonMenu.SubMovementViewHolder holder, String channelUri) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
        this.channelUri = channelUri;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {

        boolean adjustLogoFromBucket = false;

        // Any focus change clears suggestHoldActive, so once focus moves, a second press in
        // MovementClickListener confirms only through the divider test.
        this.adapter.this$0.suggestHoldActive = false;
        if (hasFocus) {
            // Rows without a URL get no overlay and keep their mark unchanged when focused.
            if (this.adapter.channelUrls[this.position] != null) {
                // State 1 is undesirable for slots 0 and 1, state 2 for slots 2 and 3; the
                // overlay's third flag is false here, where a click passes true.
                boolean undesirableInSlot = (this.adapter.highlightIndex % 4 >= 2 && this.adapter.undesirableStates[this.position].intValue() == 2) || (this.adapter.highlightIndex % 4 < 2 && this.adapter.undesirableStates[this.position].intValue() == 1);
                this.adapter.this$0.listener.showChannelOverlay(this.adapter.channelUrls[this.position], this.adapter.highlightIndex, false, false, undesirableInSlot);
                // State 1 rows take the bedrock_highlight title colour while focused.
                if (this.adapter.undesirableStates[this.position].intValue() == 1) {
                    this.holder.titleText.setTextColor(this.adapter.this$0.resources.getColor(R.color.bedrock_highlight));
                }
                // Each slot from 0 to 3 gets its own highlight icon and a limegreen channel
                // number; any other highlightIndex is logged and the mark hidden.
                if (this.adapter.highlightIndex == 0) {
                    ((ImageView) this.holder.checkView).setImageDrawable(this.adapter.this$0.resources.getDrawable(R.drawable.alata_a_highlight));
                    this.holder.checkView.setVisibility(View.VISIBLE);
                    this.holder.channelNumberText.setTextColor(this.adapter.this$0.resources.getColor(R.color.limegreen));
                } else if (this.adapter.highlightIndex == 1) {
                    ((ImageView) this.holder.checkView).setImageDrawable(this.adapter.this$0.resources.getDrawable(R.drawable.alata_b_highlight));
                    this.holder.checkView.setVisibility(View.VISIBLE);
                    this.holder.channelNumberText.setTextColor(this.adapter.this$0.resources.getColor(R.color.limegreen));
                } else if (this.adapter.highlightIndex == 2) {
                    ((ImageView) this.holder.checkView).setImageDrawable(this.adapter.this$0.resources.getDrawable(R.drawable.alata_c_highlight));
                    this.holder.checkView.setVisibility(View.VISIBLE);
                    this.holder.channelNumberText.setTextColor(this.adapter.this$0.resources.getColor(R.color.limegreen));
                } else if (this.adapter.highlightIndex == 3) {
                    ((ImageView) this.holder.checkView).setImageDrawable(this.adapter.this$0.resources.getDrawable(R.drawable.alata_x_highlight));
                    this.holder.checkView.setVisibility(View.VISIBLE);
                    this.holder.channelNumberText.setTextColor(this.adapter.this$0.resources.getColor(R.color.limegreen));
                } else {
                    Timber.d("who else can I be surfing for? " + this.adapter.highlightIndex);
                    if (this.holder.checkView.getVisibility() == View.VISIBLE) {
                        this.holder.checkView.setVisibility(View.INVISIBLE);
                    }
                }
            }

        } else {
            // channels assigned to slot A, B or C keep their slot icon when unfocused
            if (PlayerActivity.keepScreenAliveWhenWaiting && this.channelUri != null && PlayerActivity.channelUris[0] != null && this.channelUri.equals(PlayerActivity.channelUris[0].toString())) {
                ((ImageView) this.holder.checkView).setImageDrawable(this.adapter.this$0.resources.getDrawable(R.drawable.alata_a_plain));
                // Slots 0, 1 and 2 are tested in that order, and only while
                // keepScreenAliveWhenWaiting is set, by comparing the row URI with the toString of
                // each non-null channelUris entry; the first match picks the plain icon and the
                // number colour.
                this.holder.checkView.setVisibility(View.VISIBLE);
                this.holder.channelNumberText.setTextColor(this.adapter.this$0.resources.getColor(R.color.bedrock_highlight_green_muted));
            } else if (PlayerActivity.keepScreenAliveWhenWaiting && this.channelUri != null && PlayerActivity.channelUris[1] != null && this.channelUri.equals(PlayerActivity.channelUris[1].toString())) {
                ((ImageView) this.holder.checkView).setImageDrawable(this.adapter.this$0.resources.getDrawable(R.drawable.alata_b_plain));
                this.holder.checkView.setVisibility(View.VISIBLE);
                this.holder.channelNumberText.setTextColor(this.adapter.this$0.resources.getColor(R.color.white));
            } else if (PlayerActivity.keepScreenAliveWhenWaiting && this.channelUri != null && PlayerActivity.channelUris[2] != null && this.channelUri.equals(PlayerActivity.channelUris[2].toString())) {
                ((ImageView) this.holder.checkView).setImageDrawable(this.adapter.this$0.resources.getDrawable(R.drawable.alata_c_plain));
                this.holder.checkView.setVisibility(View.VISIBLE);
                this.holder.channelNumberText.setTextColor(this.adapter.this$0.resources.getColor(R.color.bedrock_highlight_muted));
            } else {
                // Rows with no slot match show a star when their favourites entry is TRUE; the
                // null and length checks let favourites be absent or shorter than the list.
                if (PlayerActivity.keepScreenAliveWhenWaiting && this.adapter.favourites != null && this.position < this.adapter.favourites.length && this.adapter.favourites[this.position] != null && this.adapter.favourites[this.position].booleanValue()) {
                    ((ImageView) this.holder.checkView).setImageDrawable(this.adapter.this$0.resources.getDrawable(R.drawable.ic_baseline_star_24));
                    this.holder.checkView.setVisibility(View.VISIBLE);
                    this.holder.channelNumberText.setTextColor(this.adapter.this$0.resources.getColor(R.color.bedrock_highlight_torq));
                } else {
                    // Otherwise the mark is hidden and the channel number reset to greyish_white.
                    if (this.holder.checkView.getVisibility() == View.VISIBLE) {
                        this.holder.checkView.setVisibility(View.INVISIBLE);
                    }
                    if (this.holder.channelNumberText != null) {
                        this.holder.channelNumberText.setTextColor(this.adapter.this$0.resources.getColor(R.color.greyish_white));
                    }
                }
                // Only rows with no slot match get the title tint below, so slot rows keep their
                // title colour when unfocused.
                adjustLogoFromBucket = true;
            }
        }
        if (adjustLogoFromBucket) {
            // State 1 takes relaxo_badboy_grey and state 2 relaxo_badboy_lighter; any other state
            // leaves the title colour as it was.
            if (this.adapter.undesirableStates[this.position].intValue() == 1) {
                this.holder.titleText.setTextColor(this.adapter.this$0.resources.getColor(R.color.relaxo_badboy_grey));
            } else if (this.adapter.undesirableStates[this.position].intValue() == 2) {
                this.holder.titleText.setTextColor(this.adapter.this$0.resources.getColor(R.color.relaxo_badboy_lighter));
            }
        }
        // item still waiting for a confirming second press
        if (!PlayerActivity.keepScreenAliveWhenWaiting && this.adapter.this$0.pendingMovementIndex == this.position && System.currentTimeMillis() - this.adapter.this$0.guardEndMillis < 10000) {
            // guardEndMillis is stamped on each first press, so for 10 seconds after it the
            // pending row keeps static_label whichever way focus moved; e.g. a press 4 s ago still
            // qualifies.
            this.holder.titleText.setTextColor(this.adapter.this$0.resources.getColor(R.color.static_label));
        }
        /**Update the help tip label on the first item.*/
        if (this.position == 0 && PlayerActivity.keepScreenAliveWhenWaiting) {
            // Runs last, so for row 0 it replaces both the text and the colour set above, but only
            // while keepScreenAliveWhenWaiting is set.
            this.holder.titleText.setText(this.adapter.this$0.resources.getString(R.string.help_tip_tv_all_firstlast));
            this.holder.titleText.setTextColor(this.adapter.this$0.resources.getColor(R.color.bedrock_white_highlight));
        }
    }
}
