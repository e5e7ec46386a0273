/*
 * Tapping a group header toggles it from the expanded state captured when the listener was built.
 * A collapsed group is expanded in the list view when its position is not negative, and the
 * movement menu popup is refreshed; an expanded group is collapsed through the folder listener.
 */
package folderlist.listeners;

import android.view.View;

import com.dradario.relaxoplayer.PlayerActivity;
import com.dradario.relaxoplayer.adapters.FolderPlaylistListAdapter;
import com.dradario.relaxoplayer.folderlist.views.FolderListWindowViewImpl;

import timber.log.Timber;

public final class GroupClickListener implements View.OnClickListener {
    public final FolderPlaylistListAdapter adapter;
    public final String groupTitle;
    /**
     * Fixed when the listener is built, so it holds the group's state at that moment, not at the
     * time of the tap.
     */
    public final boolean expanded;
    public final int groupPosition;

    @Override
    public final void onClick(View view) {
        FolderPlaylistListAdapter adapter = this.adapter;
        int i = FolderPlaylistListAdapter.DEFAULT_ZERO;
        Timber.d("single click on group item " + this.groupTitle);
        if (!this.expanded) {
            FolderListWindowViewImpl.MyFolderAdapterListener listener = adapter.folderListener;
            // A negative position skips expanding but the popup is still refreshed.
            if (this.groupPosition >= 0) {
                listener.view.listView.expandGroup(this.groupPosition);
            }
            PlayerActivity.movementMenu.refreshPopup();
        } else {
            adapter.folderListener.collapseGroup(this.groupPosition);
        }
    }

    public GroupClickListener(FolderPlaylistListAdapter adapter, String groupTitle, boolean expanded, int groupPosition) {
        this.adapter = adapter;
        this.groupTitle = groupTitle;
        this.expanded = expanded;
        this.groupPosition = groupPosition;
    }
}
