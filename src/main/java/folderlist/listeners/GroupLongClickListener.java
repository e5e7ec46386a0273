/*
 * Long-pressing a group header either posts a toast runnable, when listType is 0, or toggles
 * whether the group is hidden. A hide toggle updates playlistData.hiddenGroups, rebuilds the
 * folder list, writes a filtered key set to the default shared preferences under
 * hide_groups_channels, expands the group again and refreshes the movement popup. A null groupId
 * with a non-zero listType does nothing; the long press is always consumed.
 */
package folderlist.listeners;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.dradario.relaxoplayer.PlayerActivity;
import com.dradario.relaxoplayer.RelaxHelpers;
import com.dradario.relaxoplayer.StyledMovementButtonMenu;
import com.dradario.relaxoplayer.ToastMessageRunnable;
import com.dradario.relaxoplayer.adapters.FolderPlaylistListAdapter;
import com.dradario.relaxoplayer.folderlist.views.FolderListWindowViewImpl;
import com.dradario.relaxoplayer.skiptv.manager.PlaylistListManagerImpl;

import functions.FavouriteFilter;
import functions.KeyExtractor;

import java.util.Set;
import java.util.stream.Collectors;

import timber.log.Timber;

public final class GroupLongClickListener implements View.OnLongClickListener {
    public final FolderPlaylistListAdapter adapter;
    public final String groupTitle;
    public final String groupId;
    public final int listType;
    public final int groupPosition;

    @Override
    public final boolean onLongClick(View view) {
        FolderPlaylistListAdapter adapter = this.adapter;
        String groupId = this.groupId;
        int i = FolderPlaylistListAdapter.DEFAULT_ZERO;

        Timber.d(RelaxHelpers.logAndConcatString(RelaxHelpers.logAndConcatString("long press on group item to hide items from smart list except fave", new Object[0], "group_title", this.groupTitle), new Object[0], "groupId", groupId));
        if (this.listType == 0) {
            PlayerActivity.MovementButtonListener movementListener = adapter.folderListener.view.movementButtonListener;
            // Posted through the activity's handler, so the runnable runs on that handler's thread
            // rather than inside this callback.
            movementListener.activity.handler.post(new ToastMessageRunnable(movementListener, 3));
        } else if (groupId != null) {
            // Toggle the hidden state of the group
            if (!adapter.playlistData.hiddenGroups.isEmpty() && Boolean.TRUE.equals(adapter.playlistData.hiddenGroups.get(groupId))) {
                // Same toggle rule as favourites: only a TRUE entry flips to FALSE; an absent or
                // FALSE id becomes TRUE.
                adapter.playlistData.hiddenGroups.put(groupId, Boolean.FALSE);
            } else {
                adapter.playlistData.hiddenGroups.put(groupId, Boolean.TRUE);
            }
            StyledMovementButtonMenu menu = PlayerActivity.movementMenu;
            menu.updateFolderList(menu.playlistListManager.playlistInfo);
            // Store the keys of all hidden groups in the settings
            PlaylistListManagerImpl listManager = adapter.playlistData.listManager;
            // The whole stored set is replaced on each toggle, not merged with what was saved
            // before.
            Set hiddenKeys = (Set) listManager.playlistData.hiddenGroups.entrySet().stream().filter(new FavouriteFilter(1)).map(new KeyExtractor(1))
                    .collect(Collectors.toSet());
            Timber.d(actor.proto.a_2.s("saveHideGroupToSettings, size of trueKeys: ").append(hiddenKeys.size()).toString());
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(listManager.context).edit();
            editor.putStringSet("hide_groups_channels", hiddenKeys);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, without reporting failure.
            editor.apply();
            FolderListWindowViewImpl.MyFolderAdapterListener listener = adapter.folderListener;
            // Expands the group again after the list rebuild, but only for a position that is not
            // negative.
            if (this.groupPosition >= 0) {
                listener.view.listView.expandGroup(this.groupPosition);
            }
            PlayerActivity.movementMenu.refreshPopup();
        }
        return true;
    }

    public GroupLongClickListener(FolderPlaylistListAdapter adapter, String groupTitle, String groupId, int listType, int groupPosition) {
        this.adapter = adapter;
        this.groupTitle = groupTitle;
        this.groupId = groupId;
        this.listType = listType;
        this.groupPosition = groupPosition;
    }
}
