/*
 * Builds and runs the contents of a folder and playlist popup. The constructor inflates the
 * layout, gives a FolderPlaylistListAdapter to the expandable list, and wires key, focus, click
 * and long-click handlers on the top cycle row. The inner listener is stored as the adapter's
 * folderListener. It can collapse or select groups and show or hide the description and next
 * texts, so the adapter and this view share the same progress views. The popupWindow field is
 * never assigned in this class. After construction, setMovementButtonListener picks the tip texts
 * that match the fullscreen preference.
 */
package com.dradario.relaxoplayer.folderlist.views;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.media3.common.util.UnstableApi;

import app.ui.handlers.SignInClickListener;
import app.ui.listeners.FocusChangeListener;
import app.ui.listeners.FolderLongClickListener;

import com.dradario.relaxoplayer.PlayerActivity;
import com.dradario.relaxoplayer.R;
import com.dradario.relaxoplayer.RelaxHelpers;
import com.dradario.relaxoplayer.adapters.FolderPlaylistListAdapter;

import timber.log.Timber;

@UnstableApi
public class FolderListWindowViewImpl {

    /**
     * Never assigned here, so DPAD right on the top row dismisses it only once something else has
     * set it.
     */
    public PopupWindow popupWindow;
    public FolderPlaylistListAdapter adapter;
    public View rootView;
    public ExpandableListView expandableListView;
    public ExpandableListView listView;
    public RelativeLayout currentRow;
    public RelativeLayout topCycleLayout;
    public TextView progDesc;
    public TextView progNext;
    public LinearLayout progContainer;
    public TextView tipBelow;
    public TextView tipAbove;
    public PlayerActivity.MovementButtonListener movementButtonListener;

    public FolderListWindowViewImpl(Context applicationContext) {
        Timber.d("FolderListWindowViewImpl");
        // Inflate the popup window layout
        rootView = LayoutInflater.from(applicationContext).inflate(R.layout.window_folder_list, null);
        // Find the ExpandableListView in the inflated layout
        expandableListView = rootView.findViewById(R.id.expandablelistview);
        // listView and expandableListView are the same object under two names. Reassigning one
        // later does not update the other.
        listView = expandableListView;
        adapter = new FolderPlaylistListAdapter(applicationContext);

        // The listener is a non-static inner class, so it reaches this instance's views directly.
        adapter.folderListener = new MyFolderAdapterListener();


        expandableListView.setAdapter(adapter);
        topCycleLayout = rootView.findViewById(R.id.everything_cycle);
        // currentRow starts out as the top cycle row.
        currentRow = topCycleLayout;
        topCycleLayout.setOnFocusChangeListener(new FocusChangeListener(0, this));
        topCycleLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are acted on. The matching key-up events fall through to
                // the final return false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    Timber.d("keydown press topcycle");
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // step to the next of the four surf slots, remembering the previous one
                        adapter.lastSurfSlot = adapter.surfSlot;
                        // Example: with surfSlot 3, the next press gives (3 + 1) % 4 = 0, which
                        // wraps back to the first slot.
                        adapter.surfSlot = ((adapter.surfSlot + 1) % 4);
                        // Hides the description block, then redraws the row highlight and rebinds
                        // every list row so they reflect the new slot.
                        hideProgContainer();
                        adapter.applySurfHighlight(v, false);
                        adapter.notifyDataSetChanged();
                        return true;

                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // The key is consumed even while popupWindow is still null.
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                        }
                        return true;

                    }
                }
                // Unhandled keys and all key-up events return false, so normal focus navigation
                // still runs.
                return false;


            }

        });
        topCycleLayout.setOnClickListener(new SignInClickListener(2, this));
        topCycleLayout.setOnLongClickListener(new FolderLongClickListener(this));
        progDesc = rootView.findViewById(R.id.active_prog_desc);
        progNext = rootView.findViewById(R.id.active_prog_next);
        progContainer = rootView.findViewById(R.id.prog_container);
        tipBelow = rootView.findViewById(R.id.tip_below);
        tipAbove = rootView.findViewById(R.id.tip_above);
        // When keepScreenAliveWhenWaiting is off, this sets the swap tip and 16 sp description
        // text. If setMovementButtonListener is called later, it overwrites tipBelow in both of
        // its branches.
        if (!PlayerActivity.keepScreenAliveWhenWaiting) {
            tipBelow.setText(R.string.help_tips_phone_group_chan_menu_swap);

            progDesc.setTextSize(16);
            progNext.setTextSize(16);
            // Only logs the widths; they have no effect on layout.
            Timber.d(RelaxHelpers.logAndBuild("how wide is menu? " + expandableListView.getWidth(), new Object[0],
                    "how wide is menu? ").append(topCycleLayout.getWidth()).toString());
        }

    }

    /**
     * Acts only while the container is VISIBLE. The container becomes INVISIBLE and keeps its
     * space, while progNext goes GONE. A container that is already INVISIBLE or GONE is left as it
     * is, and progDesc's own visibility is not changed.
     */
    public final void hideProgContainer() {
        if (progContainer != null) {

            if (progContainer.getVisibility() == View.VISIBLE) {
                progContainer.setVisibility(View.INVISIBLE);
                progNext.setVisibility(View.GONE);


            }
        }
    }


    /**
     * Same effect as hideProgContainer, with no extra steps.
     */
    public final void hideProgressViews() {
        hideProgContainer();
    }

    /**
     * The surf marker of the top row goes INVISIBLE, as when the row loses focus.
     */
    public final void resetSurfView() {
        // Looks the marker up by id on each call, so the top row must contain a surfist child.
        topCycleLayout.findViewById(R.id.surfist).setVisibility(View.INVISIBLE);
    }

    /**
     * Null or empty text only logs and leaves every view unchanged. Non-empty text is set, and
     * both progDesc and progContainer are made VISIBLE. progContainer is not null-checked, so it
     * must exist whenever progDesc does. The "" + prefix turns the text into a plain String, so
     * any styling spans are dropped.
     */
    public final void properShowDesc(CharSequence descTaken) {
        Timber.d("properShowDesc " + descTaken);
        if (progDesc != null) {
            if ((descTaken != null) && (descTaken.length() > 0)) {
                progDesc.setText("" + descTaken);
                if (progDesc.getVisibility() != View.VISIBLE) {
                    progDesc.setVisibility(View.VISIBLE);
                }
                if (progContainer.getVisibility() != View.VISIBLE) {
                    progContainer.setVisibility(View.VISIBLE);
                }
            } else {
                Timber.d("descTaken null");
            }
        } else {
            Timber.d("progDesc null");
        }

    }

    /**
     * Reads the listener's activity prefs at once, so the argument must not be null. A
     * fullscreenButton2 value of 1 selects the switch and mute-mode tips. Any other value selects
     * the swap tip and the default tip above.
     */
    public final void setMovementButtonListener(PlayerActivity.MovementButtonListener movementButtonListener) {
        this.movementButtonListener = movementButtonListener;
        if (movementButtonListener.playerActivity.prefs.fullscreenButton2 == 1) {
            tipBelow.setText(R.string.help_tips_phone_group_chan_menu_switch);
            tipAbove.setText(R.string.help_tip_above_mute_mode);
        } else {
            tipBelow.setText(R.string.help_tips_phone_group_chan_menu_swap);
            tipAbove.setText(R.string.help_tip_above);
        }
    }

    /**
     * Each instance is bound to the view that created it and reads that view's fields at call
     * time.
     */
    public class MyFolderAdapterListener {

        /**
         * Gives holders of the listener a reference to the enclosing view.
         */
        public final FolderListWindowViewImpl view = FolderListWindowViewImpl.this;

        public final void collapseGroup(int groupPosition) {
            expandableListView.collapseGroup(groupPosition);
        }

        /**
         * Moves the list selection to this group's header.
         */
        public final void scrollToDesiredGroup(int groupPosition) {
            expandableListView.setSelectedGroup(groupPosition);
        }

        /**
         * Unlike hideProgContainer, this sets progDesc and progContainer to GONE unconditionally
         * and leaves progNext alone. A negative position skips the collapse, so -1 only hides the
         * texts. The static movementMenu is refreshed afterwards and must be non-null.
         */
        public final void hideAndCollapse(int groupPosition) {
            progDesc.setVisibility(View.GONE);
            progContainer.setVisibility(View.GONE);
            if (groupPosition >= 0) {
                expandableListView.collapseGroup(groupPosition);
            }

            PlayerActivity.movementMenu.refresh();
        }

        /**
         * The block is hidden only when both arguments are null. The first argument is shown as
         * the description and the second as the next text. Otherwise each helper handles its own
         * null or empty value. Example: (null, "x") leaves progDesc unchanged and shows "x" in
         * progNext, but it does not make progContainer visible.
         */
        public final void showDescAndNext(String folderId, String logoOverride) {
            Timber.d(actor.proto.a_2.l("desc", folderId));
            if ((folderId == null) && (logoOverride == null)) {
                hideProgContainer();
            } else {
                properShowDesc(folderId);
                properShowNext(logoOverride);

            }
        }

        /**
         * Unlike properShowDesc, null or empty text hides progNext with GONE instead of leaving it
         * unchanged. The container is not touched.
         */
        private void properShowNext(CharSequence nextTaken) {
            Timber.d("properShowNext " + nextTaken);
            if (progNext != null) {
                if ((nextTaken != null) && (nextTaken.length() > 0)) {
                    progNext.setText("" + nextTaken);
                    if (progNext.getVisibility() != View.VISIBLE) {
                        progNext.setVisibility(View.VISIBLE);
                    }
                } else {
                    progNext.setVisibility(View.GONE);
                }
            }
        }

    }

}
