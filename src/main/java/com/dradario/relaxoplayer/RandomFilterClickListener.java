/*
 * Applies a filter to the GL player view on each click and does nothing when that view is null.
 * The JFilterType is taken in turn using the activity's cleanupCount, then the FilterType with the
 * same name is looked up; after that the frame rate, controller and on-screen label are updated.
 * Both lists must be non-empty and hold FilterType and FilterType.JFilterType values: a zero size
 * makes nextInt throw IllegalArgumentException.
 */
package com.dradario.relaxoplayer;

import android.view.View;

import androidx.media3.ui.PlayerView;

import com.dradario.relaxoplayer.customexo.FilterType;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import timber.log.Timber;

public final class RandomFilterClickListener implements View.OnClickListener {
    public final List filterTypes;
    public final PlayerActivity activity;
    public final List jFilterTypes;

    @Override
    public final void onClick(View view){
        PlayerActivity activity;
        List filterTypes;
        List jFilterTypes;
        activity = this.activity;
        filterTypes = this.filterTypes;
        jFilterTypes = this.jFilterTypes;
        if (activity.glPlayerView!=null) {
            int filterIndex = ThreadLocalRandom.current().nextInt(1, 1 + 1);
            int unused = filterIndex % 1;
            PlayerView playerView2 =
                    PlayerActivity.playerView;
            // The controller is shown with a 7500 ms hide timeout.
            playerView2.setControllerShowTimeoutMs(7500);
            PlayerView playerView3 =
                    PlayerActivity.playerView;
            playerView3.showController();
            int randomNumber = ThreadLocalRandom.current().nextInt(0, filterTypes.size());
            ThreadLocalRandom.current().nextInt(0, jFilterTypes.size());
            // cleanupCount is pre-incremented and wrapped by the list size, so clicks walk the
            // list in order. With 4 entries and a count of 3, the count becomes 4 and index 0 is
            // used; the count lives on the activity, so the position outlasts this listener.
            int jFilterTypeIndex = ++activity.cleanupCount % jFilterTypes.size();
            FilterType filterType = (FilterType) filterTypes.get(randomNumber);
            FilterType.JFilterType jFilterType = (FilterType.JFilterType) jFilterTypes.get(jFilterTypeIndex);
            // we verify that our group of filters vs jfilters match
            if (!filterType.name().equals(jFilterType.name())) {
                // match invalid, so we look through from the beginning to find the one that has the name we want
                for (int i = 0; i < filterTypes.size(); i++) {
                    // The random FilterType is replaced by the one whose name matches; if several
                    // match, the last wins, and if none match, the random one stays.
                    if (((FilterType) filterTypes.get(i)).name().equals(jFilterType.name())) {
                        filterType = (FilterType) filterTypes.get(i);
                    }
                }
            }
            boolean isTypeSpiral = false;
            boolean isTypeDestimulate = false;

            // The label starts as the JFilterType name. Spiral and DESTIMULATE picks rename it,
            // J_GROUP_9 and J_GROUP_10 rename it further down, and the two slow filters get a " |
            // SLOW FPS" suffix.
            String label = jFilterType.name();
            if (filterType.name().equals("J_GROUP_5")) {
                label = "AD BLOCK SPIRAL";
                activity.glPlayerView.setFrameRate(0.2f);
                isTypeSpiral = true;
            }

            // Any filter other than DESTIMULATE goes through updateFrameRate with -1.
            if (filterType.name().equals("DESTIMULATE")) {
                label = "DE-STIMULATE";
                activity.glPlayerView.setFrameRate(0.1f);
                isTypeDestimulate = true;
            }else{
                activity.updateFrameRate(activity.glPlayerView, -1.0f);
            }

            Timber.d("turn on random vfilter by random: " + filterIndex + ", " + filterType.name() + " vs " + jFilterType.name());
            activity.glPlayerView.setGlFilter(FilterType.createFilter(filterType, activity));
            PlayerActivity.playerView.setIconTempVFilter();
            if (jFilterType.name().equals("J_GROUP_9")){
                label = "TENNIS FOCUS #1";
            }else if (jFilterType.name().equals("J_GROUP_10")){
                label = "TENNIS FOCUS #2";
            }
            if (isTypeSpiral || isTypeDestimulate){
                PlayerActivity.playerView.setExoErrorMessageTextAndIcon(label + " | SLOW FPS");
            }else{
                PlayerActivity.playerView.setExoErrorMessageTextAndIcon(label);
            }
        }
    }

    public RandomFilterClickListener(PlayerActivity playerActivity, List list, List list2) {
        this.activity = playerActivity;
        this.filterTypes = list;
        this.jFilterTypes = list2;
    }
}
