/*
 * Backs an expandable channel list: groupNames fixes the order of the group rows, childrenByGroup
 * maps each group name to its child keys, and playlistInfo maps each child key to the names, texts
 * and numbers a row shows. The constructor sets only the context, resources and childToGroup, so
 * callers must assign playlistInfo, waypointManager, groupNames, childrenByGroup and
 * folderListener before rows are drawn or keys pressed. getChildView binds a recycled row through
 * a ViewHolder. It picks its source maps by surfSlot and marks rows whose key matches
 * PlayerActivity.channelUris. A D-pad left press on certain rows advances surfSlot, highlights
 * that row with applySurfHighlight and then makes the list rebind every row. getGroupView builds a
 * fresh header each time, with child and pinned counts, and hands clicks to the folderlist
 * listener classes.
 */
package com.dradario.relaxoplayer.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.media3.common.util.UnstableApi;

import folderlist.listeners.ChildClickListener;
import folderlist.listeners.ChildLongClickListener;
import folderlist.listeners.GroupClickListener;
import folderlist.listeners.GroupLongClickListener;

import com.dradario.relaxoplayer.PlayerActivity;
import com.dradario.relaxoplayer.R;
import com.dradario.relaxoplayer.TildeProgressBar;
import com.dradario.relaxoplayer.actors.WaypointManagerService;
import com.dradario.relaxoplayer.folderlist.views.FolderListWindowViewImpl;
import com.dradario.relaxoplayer.skiptv.manager.PlaylistListManagerImpl;
import com.dradario.relaxoplayer.skiptv.manager.pojo.PlaylistListInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import timber.log.Timber;

/**
 * Group ids and child ids are plain positions. hasStableIds returns false, so the list does not
 * rely on them staying tied to the same data after a change.
 */
@UnstableApi
public class FolderPlaylistListAdapter extends BaseExpandableListAdapter {


    // Current surf slot, cycled through 0..3 with the left key
    public int surfSlot;
    /**
     * Compared with each row's extras value in getChildView. A match turns the channel name
     * static_label while forceSubtitleSearch is off, and null matches only a row whose extras
     * value is also null.
     */
    public String selectedKey;
    /**
     * getChildView fills this with child position to group position. Because it is keyed by child
     * position alone, each entry holds the group of whichever row at that position was bound last.
     */
    public HashMap<Integer, Integer> childToGroup;

    public final Resources resources;
    /**
     * Per-child-key maps read here are tvgNames, extras, headers, userAgents, referrers, origins,
     * bitrates and durations. It must be set before any row with a key is bound.
     */
    public PlaylistListInfo playlistInfo;
    /**
     * pinnedUrls is looked up by a child's extras value for the star and the group's pinned count.
     * selectedUrls is looked up by a group's last path segment for the hide/show icon.
     */
    public WaypointManagerService waypointManager;
    public PlaylistListManagerImpl playlistData;

    /**
     * Added to childPosition % 2 when the teaser's ellipsis is chosen. With 0, odd rows can
     * truncate at the end and even rows always truncate in the middle.
     */
    public int phase;

    public Context context;
    /**
     * Read only through groupNames.get(groupPosition); a null map or a group with no entry counts
     * as zero children.
     */
    public HashMap<String, List<String>> childrenByGroup;
    /**
     * Its order defines the group positions, and a null list means zero groups.
     */
    public ArrayList<String> groupNames;
    /**
     * Index of the first entry of PlayerActivity.channelUris, which is checked before indices 1
     * and 2.
     */
    public static final int DEFAULT_ZERO = 0;

    /**
     * Used for hideAndCollapse, scrollToDesiredGroup, the list view in getGroupIdFromFlatId and
     * the X key, so it must be set before groups expand or collapse or any row gets a key.
     */
    public FolderListWindowViewImpl.MyFolderAdapterListener folderListener;
    /**
     * Starts at -1, which matches no slot 0..3, so until something assigns it applySurfHighlight
     * always redraws the highlight drawable.
     */
    public int lastSurfSlot = -1;

    public Random random = new Random();

    /**
     * Only context, resources and childToGroup get values here; every other reference field stays
     * null until a caller assigns it.
     */
    public FolderPlaylistListAdapter(Context context) {
        new Handler();
        Timber.d("FolderPlaylistListAdapter");
        this.context = context;
        this.resources = context.getResources();
        Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        this.childToGroup = new HashMap<>();

    }


    /**
     * Recycled rows keep whatever was set on an earlier bind, so each display state below sets
     * both its shown and hidden cases explicitly. The method also installs fresh key, click,
     * long-click and focus listeners that capture this bind's positions.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        childToGroup.put(childPosition, groupPosition);

        // getChild gives null for a missing group entry or an out-of-range child. In that case
        // only the border step runs and the row keeps its old texts and listeners.
        String childKey = (String ) getChild(groupPosition, childPosition);
        // childKey is the unique channel id (url)

        int layoutId = R.layout.group_chans_child_minimal;

        FolderPlaylistListAdapter.ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutId, null);
            viewHolder = new FolderPlaylistListAdapter.ViewHolder();
            Timber.d("fullblown childview inflate");
            viewHolder.chanName = (TextView) convertView.findViewById(R.id.chan_name);
            viewHolder.chanNum = (TextView) convertView.findViewById(R.id.chan_num);
            viewHolder.progressBar = (TildeProgressBar) convertView.findViewById(R.id.progress_bar);
            viewHolder.progName = (TextView) convertView.findViewById(R.id.prog_name);
            viewHolder.progDesc = (TextView) convertView.findViewById(R.id.prog_desc);
            viewHolder.timeRemaining = (TextView) convertView.findViewById(R.id.time_remaining);
            viewHolder.teaseNext = (TextView) convertView.findViewById(R.id.tease_next);
            viewHolder.surfImage = (ImageView) convertView.findViewById(R.id.surfist);
            viewHolder.bucketImage = (ImageView) convertView.findViewById(R.id.chanBucketImage);
            viewHolder.favImage = (ImageView) convertView.findViewById(R.id.favImage);

            viewHolder.encapsulate = (LinearLayout) convertView.findViewById(R.id.encapsulate);
            // Store the ViewHolder in the tag
            convertView.setTag(viewHolder);
        } else {
            // Retrieve the ViewHolder from the tag if convertView is not null (recycled view)
            viewHolder = (FolderPlaylistListAdapter.ViewHolder) convertView.getTag();
        }

        // Collects the words after a leading channel number. It is also reused by the ellipsis
        // rule below, where an empty builder (no number) always gives MIDDLE.
        StringBuilder sb = new StringBuilder();
        String channelName = ""; // channel name, possibly prefixed with a channel number
        // Start index 1 skips the number word when rebuilding the name.
        int j = 1;
        if (childKey != null) {
            // A missing name makes split throw; the catch sends that case to the plain branch,
            // which sets the name text to null.
            channelName = playlistInfo.tvgNames.get(childKey);

            // Check whether the name begins with a positive channel number
            StringBuilder tvgNum = null;
            String[] words = null;
            try {
                // Example "101 News HD" splits into three words, and 101 > 0, so the number view
                // shows "101" and the name shows "News HD " with a trailing space. "News HD" fails
                // parseInt, "0 Test" is not positive and "42" alone has one word, so each of these
                // shows the full name with the number hidden.
                words = channelName.split(" ");

                int channelNumber = Integer.parseInt(words[0]);
                if (words.length > 1 && channelNumber > 0) {
                    tvgNum = new StringBuilder(words[0]);
                    try {
                        for (int i = j; i < words.length; i++) {
                            sb.append(words[i]).append(" ");
                        }
                    } catch (Exception e) {

                    }
                } else {
                    tvgNum = null;
                }

            } catch (Exception e) {
                tvgNum = null;
            }
            if (tvgNum != null) {
                viewHolder.chanName.setText(sb);
                viewHolder.chanNum.setText(tvgNum);
                viewHolder.chanNum.setVisibility(View.VISIBLE);
            } else {
                viewHolder.chanName.setText(channelName);
                viewHolder.chanNum.setVisibility(View.GONE);
            }
        }

        // In forceSubtitleSearch mode, the last child and every seventh child (positions 0, 7, 14
        // …) get the left border. All other rows clear it so a recycled row loses an old border.
        if (PlayerActivity.forceSubtitleSearch  && isLastChild) {
            viewHolder.encapsulate.setBackground(this.resources.getDrawable(R.drawable.left_border_highlight));
        } else if (PlayerActivity.forceSubtitleSearch && childPosition % 7 == 0 && !isLastChild) {
            viewHolder.encapsulate.setBackground(this.resources.getDrawable(R.drawable.left_border_highlight));
        }
        else {
            viewHolder.encapsulate.setBackground(null);
        }

        // The values -1 mean unknown and keep the time, progress bar and teaser hidden below;
        // nextProgramme stays empty unless the progress branch runs.
        String progDesc = "";
        String nextProgramme = "";
        int progress = -1;
        int timeRemains = -1;
        View finalConvertView = convertView;
        if (childKey != null) {
            String title = playlistInfo.tvgNames.get(childKey);
            // The extras value, used both as the pinnedUrls key and as the key handed to the click
            // listener.
            String key = playlistInfo.extras.get(childKey);
            Boolean favourite = waypointManager.pinnedUrls.get(key);
            boolean descIsReferrer = false;
            // Slots 0, 1 and 2 show headers in progName and slot 3 shows userAgents. Java's %
            // keeps the sign, so a negative surfSlot such as -1 gives -1 < 3 and behaves like
            // slots 0–2.
            if (surfSlot % 4 < 3) {
                descIsReferrer = true;
            }
            String prog;
            if (descIsReferrer) {
                prog = playlistInfo.headers.get(childKey);
            } else  {
                prog = playlistInfo.userAgents.get(childKey);
            }

            // A null title clears the text so a recycled row does not keep the previous one.
            // progName is null-checked here, unlike most other row views.
            if (prog == null) {
                if (viewHolder.progName != null) {
                    viewHolder.progName.setText("");
                }
            } else {
                if (descIsReferrer && viewHolder.progName != null) {
                    viewHolder.progName.setText(prog);
                    viewHolder.progName.setTextColor(this.resources.getColor(R.color.bedrock_highlight_alt));
                } else {
                    if (viewHolder.progName != null) {
                        viewHolder.progName.setText(prog);
                        viewHolder.progName.setTextColor(this.resources.getColor(R.color.bedrock_white_highlight_bright));
                    }
                }
            }

            // Same test as descIsReferrer: slots 0–2 take the description from referrers and slot
            // 3 from origins.
            boolean fallbackTvgUrl = false;
            if (surfSlot % 4 < 3 ) {
                fallbackTvgUrl = true;
            }
            if (fallbackTvgUrl) {
                progDesc = playlistInfo.referrers.get(childKey);
            } else {
                progDesc = playlistInfo.origins.get(childKey);
            }

            // Both maps hold Integer values, and a missing key unboxes null and throws into the
            // catch. If bitrates lacks the key, progress and timeRemains both stay -1. If only
            // durations lacks it, progress is set but timeRemains stays -1.
            try {
                progress = playlistInfo.bitrates.get(childKey);
                timeRemains = playlistInfo.durations.get(childKey);
            } catch (Exception e) {
                Timber.e(e.getLocalizedMessage());
            }
            // Any value of 0 or more is shown as a bare number.
            if (timeRemains >= 0) {
                viewHolder.timeRemaining.setText(timeRemains + "");
                viewHolder.timeRemaining.setVisibility(View.VISIBLE);
            } else {
                viewHolder.timeRemaining.setVisibility(View.GONE);
            }
            // The bar and teaser appear only in slots 0–2 with both numbers at 0 or more. Teaser
            // colour: 0–20 grey, 80–100 white highlight, and anything else, for example 50 or 150,
            // muted.
            if (progress >= 0 && fallbackTvgUrl && timeRemains >= 0) {
                if (progress >= 0 && progress <= 20) {
                    viewHolder.teaseNext.setTextColor(this.resources.getColor(R.color.relaxo_badboy_grey));
                } else if (progress >= 80 && progress <= 100) {
                    viewHolder.teaseNext.setTextColor(this.resources.getColor(R.color.bedrock_white_highlight));
                } else {
                    viewHolder.teaseNext.setTextColor(this.resources.getColor(R.color.bedrock_white_muted));
                }
                // In slots 0–2 progName already shows headers, so the teaser line shows the
                // userAgents text.
                nextProgramme = playlistInfo.userAgents.get(childKey);


                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setProgress(progress);
                // 20 is the default for every row with a bar. Rows matching a channelUris slot get
                // 100 further down, after this call.
                viewHolder.progressBar.setFuseBackend(20);
                viewHolder.chanName.setSingleLine(true);
                viewHolder.chanName.setMaxLines(1);
                viewHolder.chanName.setVisibility(View.VISIBLE);
                // Both ellipsis settings are reset here and the teaser's is chosen again below, so
                // no recycled truncation mode is kept.
                viewHolder.chanName.setEllipsize(null);
                viewHolder.teaseNext.setEllipsize(null);
                if (!TextUtils.isEmpty(nextProgramme)) {
                    viewHolder.teaseNext.setText(nextProgramme);
                } else {
                    viewHolder.teaseNext.setText("");
                }
                viewHolder.teaseNext.setVisibility(View.VISIBLE);

                // Example with phase 0: child 3 gives 1 + 0 = 1, and with "101 News Channel" the
                // builder holds "News Channel " (13 chars), so the teaser is cut at the END. Child
                // 4 gives 0, so it is cut in the MIDDLE.
                if ((childPosition % 2 + phase) != 0 && sb.length() >= 8) {
                    viewHolder.teaseNext.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    viewHolder.teaseNext.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                }
            } else {
                // Rows outside the progress case hide both views, since a recycled row may still
                // show them.
                viewHolder.teaseNext.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
            }
            // Slots 0–2 put the title in front only when it is longer than 20 chars, for example
            // "<25-char title> - desc". Slot 3 builds "next in 15m: title\ndesc" when timeRemains
            // is 15, or "next up: title\ndesc" when no time is known.
            if (progDesc != null) {
                if (descIsReferrer) {
                    if (prog != null && prog.length() > 20 ) {
                        progDesc = prog + " - " + progDesc;
                    } else {
                        progDesc = "" + progDesc;
                    }
                } else {
                    if (timeRemains >= 0) {
                        progDesc = "next in " + timeRemains + "m: " + prog + "\n" + progDesc;
                    } else {
                        progDesc = "next up: " + prog + "\n" + progDesc;
                    }
                }
                viewHolder.progDesc.setText(progDesc);
            } else {
                // A null description clears the text and also makes the channel name muted further
                // down.
                viewHolder.progDesc.setText(null);
            }
            // Same extras lookup as key. It is the value compared with selectedKey and given to
            // the long-click listener.
            String url = playlistInfo.extras.get(childKey);
            boolean surfPreview = false;
            // The three channelUris entries are tested in order, and the first match sets the A, B
            // or C marker. The bucket copy of the marker is shown only in forceSubtitleSearch
            // mode.
            if (PlayerActivity.channelUris[DEFAULT_ZERO] != null && childKey.equals(PlayerActivity.channelUris[DEFAULT_ZERO].toString())) {
                viewHolder.surfImage.setImageDrawable(this.resources.getDrawable(R.drawable.alata_a_plain));
                if (PlayerActivity.forceSubtitleSearch) {
                    viewHolder.bucketImage.setImageDrawable(this.resources.getDrawable(R.drawable.alata_a_plain));
                    viewHolder.bucketImage.setVisibility(View.VISIBLE);
                }
                surfPreview = true;
                viewHolder.surfImage.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setFuseBackend(100);
            } else if (PlayerActivity.channelUris[1] != null && childKey.equals(PlayerActivity.channelUris[1].toString())) {
                viewHolder.surfImage.setImageDrawable(this.resources.getDrawable(R.drawable.alata_b_plain));
                if (PlayerActivity.forceSubtitleSearch) {
                    viewHolder.bucketImage.setImageDrawable(this.resources.getDrawable(R.drawable.alata_b_plain));
                    viewHolder.bucketImage.setVisibility(View.VISIBLE);
                }
                surfPreview = true;
                viewHolder.surfImage.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setFuseBackend(100);
            } else if (PlayerActivity.channelUris[2] != null && childKey.equals(PlayerActivity.channelUris[2].toString())) {
                viewHolder.surfImage.setImageDrawable(this.resources.getDrawable(R.drawable.alata_c_plain));

                if (PlayerActivity.forceSubtitleSearch) {
                    viewHolder.bucketImage.setImageDrawable(this.resources.getDrawable(R.drawable.alata_c_plain));
                    viewHolder.bucketImage.setVisibility(View.VISIBLE);
                }

                viewHolder.progressBar.setFuseBackend(100);
                surfPreview = true;
                viewHolder.surfImage.setVisibility(View.VISIBLE);
            }
            // INVISIBLE rather than GONE keeps the marker's space, so rows with and without a
            // marker stay aligned.
            if (!surfPreview) {
                viewHolder.surfImage.setVisibility(View.INVISIBLE);
                viewHolder.bucketImage.setVisibility(View.INVISIBLE);
            }
            // Boolean.TRUE.equals treats a missing or null pinnedUrls entry as not pinned.
            if (Boolean.TRUE.equals(favourite)) {
                viewHolder.favImage.setImageDrawable(this.resources.getDrawable(R.drawable.ic_baseline_star_24));
                viewHolder.favImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.favImage.setVisibility(View.GONE);
            }

            // Precedence: the selected row first, then a missing description (muted), then the
            // default highlight. forceSubtitleSearch mode leaves the name colour untouched.
            if (!PlayerActivity.forceSubtitleSearch) {
                if (Objects.equals(selectedKey, url)) {

                    viewHolder.chanName.setTextColor(this.resources.getColor(R.color.static_label));
                } else if (progDesc == null) {
                    viewHolder.chanName.setTextColor(this.resources.getColor(R.color.bedrock_white_muted));
                } else {
                    viewHolder.chanName.setTextColor(this.resources.getColor(R.color.bedrock_white_highlight));
                }
            }

            // Only the exact values 0..3 set a number colour; any other surfSlot leaves the colour
            // from the previous bind in place.
            if (surfSlot == 0) {
                if (!PlayerActivity.forceSubtitleSearch) {
                    viewHolder.chanNum.setTextColor(this.resources.getColor(R.color.bedrock_highlight_green_muted));
                }
            } else if (surfSlot == 1) {
                if (!PlayerActivity.forceSubtitleSearch) {
                    viewHolder.chanNum.setTextColor(this.resources.getColor(R.color.greyish_white));
                }
            } else if (surfSlot == 2) {
                if (!PlayerActivity.forceSubtitleSearch) {
                    viewHolder.chanNum.setTextColor(this.resources.getColor(R.color.bedrock_highlight_muted));
                }
            } else if (surfSlot == 3) {
                if (!PlayerActivity.forceSubtitleSearch) {
                    viewHolder.chanNum.setTextColor(this.resources.getColor(R.color.grey));
                }
            }

            String groupName = (String) getGroup(groupPosition);
            String lastDir = groupName.substring(groupName.lastIndexOf("/") + 1);
            if (!waypointManager.selectedUrls.isEmpty()) {
                Boolean.TRUE.equals(waypointManager.selectedUrls.get(lastDir));
            }
            // Setting a new listener on each bind replaces the one a recycled view carried, so the
            // captured positions are always those of the current row.
            finalConvertView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        Timber.d("keydown press anytv");
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            Timber.d("left press, " + childPosition);
                            // These are the same rows that get the border in forceSubtitleSearch
                            // mode. Left on any other row is still consumed, so focus does not
                            // move.
                            if (childPosition % 7 == 0 || childPosition == 0 || isLastChild) {
                                // Example: slot 3 becomes (3 + 1) % 4 = 0.
                                int userSelectedSurfSlot = (surfSlot + 1 )% 4;
                                surfSlot = userSelectedSurfSlot;
                                // Highlights the pressed row at once with first = false, so its
                                // title colour is left alone. The list then rebinds every row with
                                // the new slot.
                                applySurfHighlight(v, false);
                                FolderPlaylistListAdapter.this.notifyDataSetChanged();
                            }
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            Timber.d("right press, " + childPosition);
                            // Passes this row's group, whereas onGroupCollapsed passes -1.
                            folderListener.hideAndCollapse(groupPosition);
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_X) {
                            folderListener.view.movementButtonListener.onXPressed();
                            return true; // Consume the event
                        }
                    }
                    // Key-up events and other keys return false, so the list still handles normal
                    // up/down navigation.
                    return false;
                }
            });



            // Example: teaser "Late Show" with progress 40 and timeRemains 15 gives "Late Show in
            // 15m"; an empty teaser is passed on as it is.
            String nextProgrammeLabel = nextProgramme;
            if (progress >= 0 && !TextUtils.isEmpty(nextProgramme)) {
                nextProgrammeLabel = nextProgrammeLabel + " in " + timeRemains + "m";
            }

            // The click listener receives the composed description, so it sees the same text the
            // row shows.
            finalConvertView.setOnClickListener(new ChildClickListener(this, key, progDesc, nextProgrammeLabel, childKey));
            finalConvertView.setOnLongClickListener(new ChildLongClickListener(this, url));
            finalConvertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Timber.d("convertView1 has focus? " + hasFocus);
                }
            });
            viewHolder.favImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Timber.d("fav clicked caught by FolderPLadapter " + childKey);
                }
            });
        }
        return convertView;
    }


    /**
     * Builds a throwaway holder by looking up four views inside the given view, which must be a
     * RelativeLayout or the cast throws. For slots 0–3 it sets the A, B, C or X highlight marker
     * unless lastSurfSlot equals the slot, and makes the marker visible. It turns the number and
     * name limegreen only when their current colour is bright highlight, and with first true it
     * also turns the title limegreen and allows it 2 lines.
     */
    public final void applySurfHighlight(View vvv, Boolean first) {
        Timber.d("hackShowSurfingFor (inline to this item only for tv selection)");
        int currentSurfSlot = surfSlot;
        FolderPlaylistListAdapter.ViewHolder viewHolder = new FolderPlaylistListAdapter.ViewHolder();
        RelativeLayout convertView = (RelativeLayout) vvv;
        viewHolder.chanNum = (TextView) convertView.findViewById(R.id.chan_num);
        viewHolder.chanName = (TextView) convertView.findViewById(R.id.chan_name);
        viewHolder.surfImage = (ImageView) convertView.findViewById(R.id.surfist);
        viewHolder.progName = (TextView) convertView.findViewById(R.id.prog_name);


        // The four slot branches differ only in the marker drawable; any other value just logs.
        if (currentSurfSlot == 0) {
            if (viewHolder.surfImage != null) {
                if (lastSurfSlot != currentSurfSlot) {
                    viewHolder.surfImage.setImageDrawable(this.resources.getDrawable(R.drawable.alata_a_highlight));
                } else {
                    Timber.d("same surfFor as last, not redrewing over A");
                }
                if (viewHolder.surfImage.getVisibility() != View.VISIBLE) {
                    viewHolder.surfImage.setVisibility(View.VISIBLE);
                }
                if (viewHolder.chanNum != null && viewHolder.chanNum.getCurrentTextColor() == this.resources.getColor(R.color.bedrock_white_highlight_bright)) {
                    viewHolder.chanNum.setTextColor(this.resources.getColor(R.color.limegreen));
                }
                if (viewHolder.chanName != null && viewHolder.chanName.getCurrentTextColor() == this.resources.getColor(R.color.bedrock_white_highlight_bright)) {
                    viewHolder.chanName.setTextColor(this.resources.getColor(R.color.limegreen));
                }
                if (first) {
                    if (viewHolder.progName != null && viewHolder.progName.getCurrentTextColor() != this.resources.getColor(R.color.limegreen)) {
                        viewHolder.progName.setTextColor(this.resources.getColor(R.color.limegreen));
                        viewHolder.progName.setMaxLines(2);
                    }
                }
            }
        } else if (currentSurfSlot == 1) {
            if (viewHolder.surfImage != null) {
                if (lastSurfSlot != currentSurfSlot) {
                    viewHolder.surfImage.setImageDrawable(this.resources.getDrawable(R.drawable.alata_b_highlight));
                } else {
                    Timber.d("same surfFor as last, not redrewing over B");
                }
                if (viewHolder.surfImage.getVisibility() != View.VISIBLE) {
                    viewHolder.surfImage.setVisibility(View.VISIBLE);
                }
                if (viewHolder.chanNum != null && viewHolder.chanNum.getCurrentTextColor() == this.resources.getColor(R.color.bedrock_white_highlight_bright)) {
                    viewHolder.chanNum.setTextColor(this.resources.getColor(R.color.limegreen));
                }
                if (viewHolder.chanName != null && viewHolder.chanName.getCurrentTextColor() == this.resources.getColor(R.color.bedrock_white_highlight_bright)) {
                    viewHolder.chanName.setTextColor(this.resources.getColor(R.color.limegreen));
                }
                if (first) {
                    if (viewHolder.progName != null && viewHolder.progName.getCurrentTextColor() != this.resources.getColor(R.color.limegreen)) {
                        viewHolder.progName.setTextColor(this.resources.getColor(R.color.limegreen));
                        viewHolder.progName.setMaxLines(2);
                    }
                }
            }
        } else if (currentSurfSlot == 2) {

            if (viewHolder.surfImage != null) {
                if (lastSurfSlot != currentSurfSlot) {
                    viewHolder.surfImage.setImageDrawable(this.resources.getDrawable(R.drawable.alata_c_highlight));
                } else {
                    Timber.d("same surfFor as last, not redrewing over C");
                }
                if (viewHolder.surfImage.getVisibility() != View.VISIBLE) {
                    viewHolder.surfImage.setVisibility(View.VISIBLE);
                }
                if (viewHolder.chanNum != null && viewHolder.chanNum.getCurrentTextColor() == this.resources.getColor(R.color.bedrock_white_highlight_bright)) {
                    viewHolder.chanNum.setTextColor(this.resources.getColor(R.color.limegreen));
                }
                if (viewHolder.chanName != null && viewHolder.chanName.getCurrentTextColor() == this.resources.getColor(R.color.bedrock_white_highlight_bright)) {
                    viewHolder.chanName.setTextColor(this.resources.getColor(R.color.limegreen));
                }
                if (first) {
                    if (viewHolder.progName != null && viewHolder.progName.getCurrentTextColor() != this.resources.getColor(R.color.limegreen)) {
                        viewHolder.progName.setTextColor(this.resources.getColor(R.color.limegreen));
                        viewHolder.progName.setMaxLines(2);
                    }
                }
            }
        } else if (currentSurfSlot == 3) {
            if (viewHolder.surfImage != null) {
                if (lastSurfSlot != currentSurfSlot) {
                    viewHolder.surfImage.setImageDrawable(this.resources.getDrawable(R.drawable.alata_x_highlight));
                } else {
                    Timber.d("same surfFor as last, not redrewing over X");
                }
                if (viewHolder.surfImage.getVisibility() != View.VISIBLE) {
                    viewHolder.surfImage.setVisibility(View.VISIBLE);
                }
                if (viewHolder.chanNum != null && viewHolder.chanNum.getCurrentTextColor() == this.resources.getColor(R.color.bedrock_white_highlight_bright)) {
                    viewHolder.chanNum.setTextColor(this.resources.getColor(R.color.limegreen));
                }
                if (viewHolder.chanName != null && viewHolder.chanName.getCurrentTextColor() == this.resources.getColor(R.color.bedrock_white_highlight_bright)) {
                    viewHolder.chanName.setTextColor(this.resources.getColor(R.color.limegreen));
                }
                if (first) {
                    if (viewHolder.progName != null && viewHolder.progName.getCurrentTextColor() != this.resources.getColor(R.color.limegreen)) {
                        viewHolder.progName.setTextColor(this.resources.getColor(R.color.limegreen));
                        viewHolder.progName.setMaxLines(2);
                    }
                }
            }
        } else {
            Timber.d("who else can I be surfing for? " + currentSurfSlot);
            if (viewHolder.surfImage != null && viewHolder.surfImage.getVisibility() == View.VISIBLE) {
                if (viewHolder.surfImage.getVisibility() != View.VISIBLE) {
                    viewHolder.surfImage.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Undoes applySurfHighlight on a row: its surf marker goes INVISIBLE.
     */
    public final void hackStopShowSurfingFor(View vvv) {
        // A null view, or one without a marker view, is left as it is.
        View surfImage = vvv == null ? null : vvv.findViewById(R.id.surfist);
        if (surfImage != null) {
            surfImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The programme description shown in a channel row, from the ViewHolder in its tag; null for
     * group rows.
     */
    public final String getProgDescByTag(Object tag) {
        // getGroupView never sets a tag, and instanceof is false for null, which is how group rows
        // return null.
        return tag instanceof ViewHolder ? ((ViewHolder) tag).progDesc.getText().toString() : null;
    }

    public final int getGroupIdFromFlatId(int flatId) {
        // Converts a flat list position to a packed group/child position, then keeps only the
        // group part.
        return ExpandableListView.getPackedPositionGroup(folderListener.view.listView.getExpandableListPosition(flatId));
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children are looked up by the group's name (from groupNames) in childrenByGroup
        if (childrenByGroup != null && childrenByGroup.get(groupNames.get(groupPosition)) != null && childPosition < childrenByGroup.get(groupNames.get(groupPosition)).size()) {
            // Only the upper bound is checked, so a child position at or past the list size gives
            // null instead of throwing.
            return childrenByGroup.get(groupNames.get(groupPosition)).get(childPosition);
        }
        return null;
    }
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The position within its group, so the same id repeats across groups.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (childrenByGroup != null && childrenByGroup.get(groupNames.get(groupPosition)) != null) {
            // Zero when the map is null or the group has no entry, which getGroupView shows as the
            // video count.
            return childrenByGroup.get(groupNames.get(groupPosition)).size();
        } else{
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // Before groupNames is assigned, the list shows no groups.
        if (groupNames == null) {
            return 0 ; }
        else return groupNames.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Ignores convertView and inflates a new header on every call, so its listeners always carry
     * the current count, expansion state and position.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        String groupName = (String) getGroup(groupPosition);
        // Keeps the text after the last '/'. A name without a slash gives lastIndexOf -1, so
        // substring(0) keeps the whole name.
        String lastDir = groupName.substring(groupName.lastIndexOf("/") + 1);
        int vidCount = getChildrenCount(groupPosition);

        // Unlike getChildrenCount, this reads childrenByGroup directly, so the map must be set
        // before headers are drawn.
        List<String> childVids = childrenByGroup.get(groupNames.get(groupPosition));
        Set<String> pinnedChans = new HashSet<>();

        if (childVids != null) {
            for (String childVid : childVids) {
                String childUrl = playlistInfo.extras.get(childVid);
                // Counting into a set means two children with the same extras value count as one
                // pinned channel.
                Boolean favourite = Boolean.TRUE.equals(waypointManager.pinnedUrls.get(childUrl));
                if (favourite != null && favourite) {
                    pinnedChans.add(childUrl);
                }
            }
        }
        int faveCount = pinnedChans.size();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the parent but not attached, so the list view can add it itself.
        convertView = inflater.inflate(R.layout.group_chans_folderlist_parent, parent, false);

        TextView parent_text = (TextView) convertView.findViewById(R.id.parent_txt);
        TextView videoCount = (TextView) convertView.findViewById(R.id.videoCount);
        TextView folderPath = (TextView) convertView.findViewById(R.id.folder_path);
        TextView faveCountTv = (TextView) convertView.findViewById(R.id.faveCount);
        ImageView hideShowGroup = (ImageView) convertView.findViewById(R.id.hide_show_group);
        ImageView favesInGroup = (ImageView) convertView.findViewById(R.id.favesInGroup);
        parent_text.setText(lastDir);
        videoCount.setText(vidCount + "");
        if (faveCount > 0) {
            faveCountTv.setText(faveCount + "");
            faveCountTv.setVisibility(View.VISIBLE);
            favesInGroup.setVisibility(View.VISIBLE);
        } else {
            // The count text is set in both cases, but it is only visible when above zero.
            faveCountTv.setText(faveCount + "");
            faveCountTv.setVisibility(View.GONE);
            favesInGroup.setVisibility(View.GONE);
        }

        // One-based, so group 0 shows "#1".
        String pathDisplay = "#" +(groupPosition + 1) ;
        folderPath.setText(pathDisplay);


        // A group whose last path segment maps to TRUE in selectedUrls gets the "visibility off"
        // icon; all others get the normal one.
        if (!waypointManager.selectedUrls.isEmpty() && Boolean.TRUE.equals(waypointManager.selectedUrls.get(lastDir))) {
            hideShowGroup.setImageDrawable(this.resources.getDrawable(R.drawable.ic_baseline_visibility_off_24));
        } else {
            hideShowGroup.setImageDrawable(this.resources.getDrawable(R.drawable.ic_baseline_visibility_24));
        }
        // Both listeners receive the values from this bind, including isExpanded, so a later state
        // change takes effect only after the next rebind.
        convertView.setOnLongClickListener(new GroupLongClickListener(this, groupName, lastDir, faveCount, groupPosition));
        convertView.setOnClickListener(new GroupClickListener(this, groupName, isExpanded, groupPosition));
        return convertView;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {

        Timber.d("onGroupExpanded lele: " + groupPosition);

        // The super call runs before the scroll, and the collapse handler below calls
        // hideAndCollapse before its super call.
        super.onGroupExpanded(groupPosition);
        folderListener.scrollToDesiredGroup(groupPosition);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

        Timber.d("onGroupCollapsed lele: " + groupPosition);

        folderListener.hideAndCollapse(-1);

        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from positions, so they change whenever groupNames or childrenByGroup change
        // order.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected, which lets D-pad focus and the key listener reach it.
        return true;
    }

    // Class for ViewHolder to cache views for better performance
    public static class ViewHolder {

        /**
         * Channel marker (A, B, C or X). getChildView hides it with INVISIBLE, and
         * applySurfHighlight restores it.
         */
        public ImageView surfImage;
        /**
         * Second copy of the channel marker, set only in forceSubtitleSearch mode.
         */
        public ImageView bucketImage;
        public TextView chanName;
        public TextView chanNum;
        public TextView progName;
        /**
         * Read back by getProgDescByTag from a row's tag.
         */
        public TextView progDesc;
        public TextView timeRemaining;
        public TextView teaseNext;
        public ImageView favImage;
        /**
         * Carries the left-border background, which is set or cleared on every bind.
         */
        public LinearLayout encapsulate;
        /**
         * Shown only with known progress and time in slots 0–2.
         */
        public TildeProgressBar progressBar;

    }

}
