/*
 * Long-pressing a child row flips its favourite flag in the adapter's playlistData.favourites map,
 * saves the favourites through the list manager and refreshes the list; the event is always
 * consumed.
 */
package folderlist.listeners;

import android.view.View;

import com.dradario.relaxoplayer.adapters.FolderPlaylistListAdapter;

import timber.log.Timber;

public final class ChildLongClickListener implements View.OnLongClickListener {
    public final FolderPlaylistListAdapter adapter;
    public final String itemKey;

    @Override
    public final boolean onLongClick(View view) {
        FolderPlaylistListAdapter adapter = this.adapter;
        String str = this.itemKey;
        int i = FolderPlaylistListAdapter.DEFAULT_ZERO;
        Timber.d("long press on child item to set fave for " + str);
        // Toggle the favourite state of the item
        if (!adapter.playlistData.favourites.isEmpty() && Boolean.TRUE.equals(adapter.playlistData.favourites.get(str))) {
            // Only an entry that is exactly TRUE becomes FALSE; a missing or FALSE key becomes
            // TRUE, so the first long press on an item marks it.
            adapter.playlistData.favourites.put(str, Boolean.FALSE);
        } else {
            adapter.playlistData.favourites.put(str, Boolean.TRUE);
        }
        adapter.playlistData.listManager.saveFavourites();
        adapter.notifyDataSetChanged();
        return true;
    }

    public ChildLongClickListener(FolderPlaylistListAdapter adapter, String str) {
        this.adapter = adapter;
        this.itemKey = str;
    }
}
