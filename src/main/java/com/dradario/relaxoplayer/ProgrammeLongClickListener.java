/*
 * Handles long presses on two kinds of list tiles, chosen by the mode given to the constructor. In
 * mode 0 it flips a channel's pinned flag in the waypoint service's map, rebuilds the channel
 * list, saves highlights and puts focus back on a tile near the one pressed. In any other mode it
 * toggles the pressed entry as undesirable, refreshes the up-next list, restores focus and writes
 * the excluded categories to default shared preferences. Both paths consume the long press.
 */
package com.dradario.relaxoplayer;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dradario.relaxoplayer.skiptv.manager.PlaylistListManagerImpl;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import timber.log.Timber;

/**
 * Long-click listener that either toggles the pinned state of a channel (mode 0)
 * or toggles an entry as an undesirable bumper (other modes), then refreshes the lists.
 */
public final class ProgrammeLongClickListener implements View.OnLongClickListener{
    /**
     * Cast to AllChannelsAdapter in mode 0 and to MovementTimerAdapter otherwise, so the mode must
     * match the adapter type.
     */
    public final RecyclerView.Adapter adapter;
    public final int position;
    public final int mode;

    public ProgrammeLongClickListener(RecyclerView.Adapter adapter, int position, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View v) {
        switch (this.mode) {
            case 0:
                StyledMovementButtonMenu.AllChannelsAdapter owner = (StyledMovementButtonMenu.AllChannelsAdapter) adapter;
                int p = this.position;
                // A missing key or false becomes true, and only an explicit true becomes false.
                if (!owner.owner.waypointService.pinnedUrls.isEmpty()
                        && Boolean.TRUE.equals(owner.owner.waypointService.pinnedUrls.get(owner.channelIds[p]))) {
                    // Remove highlight flag for this channel if present
                    owner.owner.waypointService.pinnedUrls.put(owner.channelIds[p], false);
                } else {
                    // Add/refresh highlight for this channel
                    owner.owner.waypointService.pinnedUrls.put(owner.channelIds[p], true);
                }

                // Maintain divider position and update data
                int picks = owner.highlightIndex;
                // highlightIndex is saved before the refresh and put back afterwards, and the
                // divider is moved to the rebuilt list's divider index.
                owner.owner.refreshAllChannels();
                owner.owner.dividerDecoration.dividerPosition = owner.owner.allChannelsAdapter.dividerIndex;
                owner.highlightIndex = picks;

                // Rebind list
                owner.notifyDataSetChanged();
                owner.owner.playlistListManager.saveHighlights();

                // Restore focus to the tile at the same position if available
                if (!StyledMovementButtonMenu.settingsList.getFocusables(View.FOCUS_DOWN).isEmpty() && StyledMovementButtonMenu.settingsList.getFocusables(View.FOCUS_DOWN).size() > p) {
                    List<View> focusables = StyledMovementButtonMenu.settingsList.getFocusables(View.FOCUS_DOWN);
                    focusables.get(p % StyledMovementButtonMenu.settingsList.getFocusables(View.FOCUS_DOWN).size()).requestFocus();
                } else {
                    StyledMovementButtonMenu.settingsList.requestFocus();
                    // Try to focus the element selected earlier
                    if (!StyledMovementButtonMenu.settingsList.getFocusables(View.FOCUS_DOWN).isEmpty()) {
                        List<View> focusables = StyledMovementButtonMenu.settingsList.getFocusables(View.FOCUS_DOWN);
                        focusables.get(p % StyledMovementButtonMenu.settingsList.getFocusables(View.FOCUS_DOWN).size()).requestFocus();
                    }
                }

                // Consume long-click so no further action propagates
                return true;

            default:
                StyledMovementButtonMenu.MovementTimerAdapter timerAdapter = (StyledMovementButtonMenu.MovementTimerAdapter) adapter;
                // An empty or missing title list consumes the press without doing anything.
                if (timerAdapter.entryTitles == null || timerAdapter.entryTitles.length <= 0) return true;

                Timber.d("potential undesireable " + timerAdapter.entryTitles[position]);

                // Only entries from index 2 on can be toggled. Presses on the first two entries
                // are consumed without any change.
                if (position > 1) {
                    // Toggle undesirable state
                    timerAdapter.owner.waypointService.toggleUndesirable(timerAdapter.entryTitles[position]);
                    // The status message depends on skullFlags at this position, read after the
                    // toggle call.
                    if (timerAdapter.skullFlags[position]) {
                        timerAdapter.owner.listener.showStatus("Undesriable Removed");
                    } else {
                        timerAdapter.owner.listener.showStatus("Undesriable Bumper Set");
                    }

                    // Refresh queue and restore focus
                    timerAdapter.owner.refreshUpNextStack(position, false);

                    if (!StyledMovementButtonMenu.settingsList.getFocusables(View.FOCUS_DOWN).isEmpty() && StyledMovementButtonMenu.settingsList.getFocusables(View.FOCUS_DOWN).size() > position) {
                        List<View> focusables = StyledMovementButtonMenu.settingsList.getFocusables(View.FOCUS_DOWN);
                        focusables.get(position).requestFocus();
                    } else {
                        StyledMovementButtonMenu.settingsList.requestFocus();
                    }
                    timerAdapter.owner.requestFocus();

                    // Persist undesirable bumper categories to disk
                    PlaylistListManagerImpl manager = timerAdapter.owner.playlistListManager;
                    // The whole excludedCategories array is saved as a set under
                    // "undesirable_bumper_programmes". apply writes it asynchronously.
                    Set<String> theBumps = Arrays.stream(manager.excludedCategories).collect(Collectors.toSet());
                    // Update SharedPreferences with new programme set
                    if (theBumps != null) {
                        Timber.d("saveFavouritesToSettings, size of theBumps: " + theBumps.size());
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(manager.context);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putStringSet("undesirable_bumper_programmes", theBumps);
                        editor.apply();
                    }
                }

                // Consume long-click
                return true;
        }
    }
}
