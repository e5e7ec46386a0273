/*
 * Handles taps on a child row of the folder playlist list using two taps keyed on the adapter's
 * selectedKey. A first tap on a row that is not selected passes finalDesc and subtitle to
 * showDescAndNext, refreshes the list and records itemKey as selected. A second tap on the
 * selected row clears the selection, hides the progress views if showing or else shows the text
 * again, reports surfSlot and groupKey to onItemChosen, then either dismisses the groups popup or
 * rebuilds the folder list.
 */
package folderlist.listeners;

import android.view.View;

import com.dradario.relaxoplayer.PlayerActivity;
import com.dradario.relaxoplayer.RelaxHelpers;
import com.dradario.relaxoplayer.StyledMovementButtonMenu;
import com.dradario.relaxoplayer.adapters.FolderPlaylistListAdapter;
import com.dradario.relaxoplayer.folderlist.views.FolderListWindowViewImpl;

import java.util.Objects;

import timber.log.Timber;

public final class ChildClickListener implements View.OnClickListener {
    public final FolderPlaylistListAdapter adapter;
    public final String itemKey;
    public final String finalDesc;
    public final String subtitle;
    public final String groupKey;

    @Override
    public final void onClick(View view) {
        FolderPlaylistListAdapter adapter = this.adapter;
        String itemKey = this.itemKey;
        String finalDesc = this.finalDesc;
        String subtitle = this.subtitle;
        String groupKey = this.groupKey;

        int i = FolderPlaylistListAdapter.DEFAULT_ZERO;

        Timber.d(RelaxHelpers.logAndBuild(RelaxHelpers.logAndConcatString("setOnClickListener " + itemKey, new Object[0], "finalDesc ", finalDesc), new Object[0], "whoISurfFor ").append(adapter.surfSlot).toString());

        // Objects.equals lets a null selectedKey or itemKey be compared without throwing.
        if (Objects.equals(adapter.selectedKey, itemKey)) {
            // A visibility of 0 is View.VISIBLE, so a showing progress container is hidden instead
            // of showing the text again.
            if ((adapter.folderListener.view.progContainer.getVisibility() == 0 ? 1 : 0) != 0) {
                adapter.folderListener.view.hideProgressViews();
            } else {
                adapter.folderListener.showDescAndNext(finalDesc, subtitle);
            }
            // Cleared so the next tap on this row counts as a first tap again.
            adapter.selectedKey = "";
            FolderListWindowViewImpl.MyFolderAdapterListener listener = adapter.folderListener;

            listener.view.movementButtonListener.onItemChosen(adapter.surfSlot, groupKey);

            adapter.folderListener.view.movementButtonListener.getClass();

            StyledMovementButtonMenu stylMov=  PlayerActivity.movementMenu;

            stylMov.getClass();
            Timber.d("screenPrepXandA from old onclick listener herein");
            // Example: surfSlot 8 always dismisses the popup; surfSlot 9 dismisses it only when
            // keepScreenAliveWhenWaiting is false; surfSlot 5 rebuilds the list from playlistInfo.
            if ((  stylMov.folderListAdapter.surfSlot % 4)==0
                    ||(!PlayerActivity.keepScreenAliveWhenWaiting && (stylMov.folderListAdapter.surfSlot % 3) == 0)) {
                stylMov.groupsPopup.dismiss();

            } else {
                stylMov.updateFolderList(stylMov.playlistListManager.playlistInfo);
            }
        } else {
            adapter.folderListener.showDescAndNext(finalDesc, subtitle);
            adapter.notifyDataSetChanged();
            adapter.selectedKey = itemKey;

        }
    }

    public ChildClickListener(FolderPlaylistListAdapter adapter, String itemKey, String finalDesc, String subtitle, String groupKey) {
        this.adapter = adapter;
        this.itemKey = itemKey;
        this.finalDesc = finalDesc;
        this.subtitle = subtitle;
        this.groupKey = groupKey;
    }
}
