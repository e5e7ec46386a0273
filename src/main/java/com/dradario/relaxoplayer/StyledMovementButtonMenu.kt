/*
 * Builds the channels button's menus and fills their rows from the playlist manager and the
 * waypoint service. showMenu and showAllChannels put an adapter on the shared list, size it with
 * resizeMovementWindow, show mainPopup above the anchor and post hideWindowTask so the popup
 * closes after menuHideDelayMs; showFolderList does the same with groupsPopup and
 * dismissGroupsTask. Each refresh method rebuilds one adapter's arrays and notifies it, and
 * refresh() copies the chosen timers into the main list's subtitles. The companion's
 * applyMovementTimer and applyShutdownTimer record a timer choice (selectedIndex, movingProp,
 * PlayerActivity.timeStopAt) and then call refresh(). The lateinit fields are read without checks,
 * so they must be assigned before any menu that uses them opens.
 */
package com.dradario.relaxoplayer

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerControlView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradario.relaxoplayer.adapters.FolderPlaylistListAdapter
import com.dradario.relaxoplayer.folderlist.views.FolderListWindowViewImpl
import com.dradario.relaxoplayer.skiptv.manager.pojo.PlaylistListInfo
import com.dradario.relaxoplayer.utils.CustomPositionItemDecoration
import timber.log.Timber

/**
 * The channels (movement) button and its menus. Like media3's PlayerControlView settings window,
 * one focusable PopupWindow (mainPopup) holds one RecyclerView (settingsList) whose adapter is
 * swapped between the main list (MovementAdapter), the suggestions, the channel timers, the sleep
 * timer and all channels; the groups list is a second popup (groupsPopup). The activity calls
 * setMovementButtonListener() and setControllerView() once, and open() from its channels button.
 */
@UnstableApi
class StyledMovementButtonMenu : LinearLayout {

    @JvmField val mainPopup: PopupWindow
    @JvmField val groupsPopup: PopupWindow
    /**
     * Built with focusable false, so while it is shown, key events still go to the window beneath
     * it.
     */
    @JvmField val secondaryPopup: PopupWindow
    /**
     * Pixel margin taken from media3's settings offset; it enters both show offsets and both size
     * limits in resizeMovementWindow.
     */
    @JvmField val settingsOffset: Int
    /**
     * All delayed tasks go to this main-thread handler. removeCallbacks only cancels a post of the
     * same Runnable object, so the tasks are kept as fields and not rebuilt.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val resources: Resources

    /**
     * How long a popup stays open after it was last shown or kept alive. The suggestions runnable
     * is posted at half of it, 15000 ms with the default.
     */
    @JvmField var menuHideDelayMs: Long = 30000L
    @JvmField var shortDelayMs: Long = 5000L
    @JvmField var tinyDelayMs: Long = 300L

    /**
     * Assigned only through the movementButtonListener setter; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: PlayerActivity.MovementButtonListener
    /**
     * Read when hideControllerTask runs, so it must be set before that task is posted.
     */
    lateinit var controllerView: PlayerControlView
    lateinit var playlistListManager: com.dradario.relaxoplayer.skiptv.manager.PlaylistListManagerImpl
    /**
     * The same object as playlistListManager, under a second name.
     */
    val playlistManager get() = playlistListManager
    lateinit var waypointService: com.dradario.relaxoplayer.actors.WaypointManagerService
    lateinit var folderListView: FolderListWindowViewImpl
    lateinit var folderListAdapter: FolderPlaylistListAdapter
    /**
     * Replaced with a new list on each updateFolderList call, never edited in place.
     */
    @JvmField var folderNames: ArrayList<String> = ArrayList()
    @JvmField var channelsButton: View? = null
    /**
     * Counts down to the channel timer. Its base is on the elapsedRealtime clock, while movingProp
     * is on the wall clock.
     */
    @JvmField val countdown: Chronometer


    @JvmField val movementAdapter: MovementAdapter
    @JvmField val movementTimerAdapter: MovementTimerAdapter
    @JvmField val suggestTimerAdapter: SuggestTimerAdapter
    @JvmField val shutdownTimerAdapter: ShutdownTimerAdapter
    @JvmField val allChannelsAdapter: AllChannelsAdapter
    @JvmField val dividerDecoration: CustomPositionItemDecoration

    /**
     * showMenu sets it back to -1 whenever it opens a list with switchPlaylist.
     */
    @JvmField var guardEndMillis: Long = -1L
    @JvmField var lastConfirmMillis: Long = -1L
    /**
     * Stamped with the wall clock by applyMovementTimer and applyShutdownTimer, both on clearing
     * and on setting.
     */
    @JvmField var lastTimerRequestTime: Long = -1L
    /**
     * resetStateTask puts it back to -1.
     */
    @JvmField var pendingMovementIndex = -1
    @JvmField var confirmedMovementIndex = -1
    /**
     * Follows movementTimerAdapter.selectedIndex: applyMovementTimer sets both, and
     * clearMovementTimer clears both.
     */
    @JvmField var selectedMovementPosition = -1
    @JvmField var lastProgs = -1
    @JvmField var suggestHoldActive = false
    @JvmField var movementHoldActive = false
    @JvmField var shutdownHoldActive = false
    /**
     * False only while mainPopup is shown: the show paths clear it, and the dismiss listener
     * raises it on every dismiss.
     */
    @JvmField var isMenuHidden = true
    /**
     * Set by showMenu when it opens the suggestions while the waypoint service has no pending
     * waypoints.
     */
    @JvmField var pendingShow = false
    /**
     * showGroupChansTask reads it when the task runs, not when it is posted, so it must be set
     * before the task fires.
     */
    @JvmField var pendingChannelName = ""
    /** When the chosen channel timer fires (epoch ms); -1 for none. */
    @JvmField var movingProp: Long = -1L
    /**
     * Number of pending cards refreshSuggestions lists. It starts at 5 and grows by 5 with each
     * showMoreSuggestions; nothing in this class lowers it.
     */
    private var suggestionLimit = 5

    /**
     * Dismissing also runs the dismiss listener, which raises isMenuHidden and removes this task.
     */
    @JvmField val hideWindowTask = Runnable { mainPopup.dismiss() }
    /**
     * The notify repaints the all-channels rows so that nothing still shows the cleared pending
     * index.
     */
    @JvmField val resetStateTask = Runnable {
        suggestHoldActive = false
        pendingMovementIndex = -1
        allChannelsAdapter.notifyDataSetChanged()
    }
    @JvmField val focusMoveTask: Runnable = ResetRunnable()
    @JvmField val dismissGroupsTask = Runnable { groupsPopup.dismiss() }
    @JvmField val hideControllerTask = Runnable { controllerView.hide() }
    /**
     * Runs only after the movementButtonListener setter has built folderListView.
     */
    @JvmField val showGroupChansTask = Runnable { folderListView.properShowDesc(pendingChannelName) }

    /**
     * Both short constructors chain to the three-argument one, where every field is set.
     */
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Must come first: the adapters built below read menu.resources in their initializers.
        resources = context.resources
        // Inflated with attachToRoot true, so the layout's views become children of this
        // LinearLayout and findViewById below can find them.
        LayoutInflater.from(context).inflate(R.layout.styled_movement_button, this, true)
        channelsButton = findViewById<ImageButton>(R.id.movement_channels_button)
        channelsButton?.setOnClickListener(PlayerClickListener(0))
        // The !! throws at construction if the layout has no countdown view.
        countdown = findViewById<Chronometer>(R.id.movement_countdown)!!
        settingsOffset = resources.getDimensionPixelSize(androidx.media3.ui.R.dimen.exo_settings_offset)

        // Inflated with no parent; the popup built below becomes its container.
        settingsList = LayoutInflater.from(context).inflate(R.layout.movement_menu_list, null) as RecyclerView
        // Both fields live in the companion, so every instance shares them and the last menu built
        // overwrites them.
        movementView = settingsList
        // This manager is only a starting point: showMenu and showAllChannels set a new one each
        // time they show.
        settingsList.layoutManager = LinearLayoutManager(context)
        settingsList.addOnScrollListener(RecyclerScrollListener(this))
        settingsList.setOnScrollChangeListener(ScrollChangeListener(this))
        dividerDecoration = CustomPositionItemDecoration(ContextCompat.getDrawable(context, R.drawable.movement_divider)!!)
        // Its dividerPosition is -1 (none) for every list except all channels.
        settingsList.addItemDecoration(dividerDecoration)
        // the last argument makes the popup focusable, so it takes the D-pad keys while shown
        mainPopup = PopupWindow(settingsList, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        // Runs however the popup closes: back key, outside touch, hideWindowTask, or the dismiss
        // that showMenu does before showing again.
        mainPopup.setOnDismissListener {
            isMenuHidden = true
            handler.removeCallbacks(hideWindowTask)
        }
        // Has no content until the movementButtonListener setter assigns folderListView's root
        // view.
        groupsPopup = PopupWindow(context)
        groupsPopup.isFocusable = true
        groupsPopup.setOnDismissListener(PopupDismissListener(this))
        secondaryPopup = PopupWindow(LayoutInflater.from(context).inflate(R.layout.movement_secondary, null),
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)

        // The adapters are built after the popups and the list, and each keeps this menu for
        // resources and callbacks.
        movementAdapter = MovementAdapter(this)
        movementTimerAdapter = MovementTimerAdapter(this)
        suggestTimerAdapter = SuggestTimerAdapter(this)
        shutdownTimerAdapter = ShutdownTimerAdapter(this)
        allChannelsAdapter = AllChannelsAdapter(this)
        addOnLayoutChangeListener(LayoutChangeListener(1, this))
    }

    /**
     * Wires the menu to the activity: the playlist manager, the waypoint (guide/jolt) service and
     * the groups window are built here around the listener.
     */
    var movementButtonListener: PlayerActivity.MovementButtonListener
        get() = listener
        set(movementButtonListener) {
            // Each assignment builds a new groups view, so the groups popup's content, adapter and
            // listeners are all replaced, not added to.
            listener = movementButtonListener
            folderListView = FolderListWindowViewImpl(context)
            folderListView.setMovementButtonListener(movementButtonListener)
            folderListAdapter = folderListView.adapter
            // The groups view gets the popup that shows it, and the popup then takes the view's
            // root as its content.
            folderListView.popupWindow = groupsPopup
            groupsPopup.contentView = folderListView.rootView
            val listView = folderListView.listView
            // All list listeners are rebuilt around this menu each time the listener is assigned.
            listView.setOnChildClickListener(ChildClickListener(this))
            listView.setOnGroupClickListener(GroupClickListener(this))
            listView.onItemClickListener = ItemClickListener()
            listView.onItemLongClickListener = ItemLongClickListener(this)
            listView.setOnKeyListener(MenuKeyListener(this))
            listView.setOnScrollListener(ScrollListener(this))
            listView.onFocusChangeListener = FocusStateListener(this, 0)
        }

    /** Opens the main list above the channels button. */
    fun open() {
        // Refresh first, so the subtitles match the current timers before the list is measured and
        // shown.
        refresh()
        // Falls back to this view as the anchor when the layout has no channels button.
        showMenu(movementAdapter, channelsButton ?: this, false, false)
    }

    /** Shows adapter in the main popup, sized to its rows, just above anchor. */
    fun showMenu(adapter: RecyclerView.Adapter<*>, anchor: View, expand: Boolean, switchPlaylist: Boolean) {
        // With switchPlaylist, the hold flags and guardEndMillis start cleared for the list that
        // opens.
        if (switchPlaylist) {
            // a new list starts with its edge guards unarmed
            movementHoldActive = false
            shutdownHoldActive = false
            guardEndMillis = -1
        }
        // The suggestion and timer rows are rebuilt before the adapter is attached, so the
        // measurement below counts the new rows.
        if (adapter === suggestTimerAdapter) {
            refreshSuggestions()
            pendingShow = waypointService.pendingWaypoints.isEmpty()
        } else if (adapter === movementTimerAdapter) {
            refreshUpNextStack(-1, false)
        }
        // A new linear manager each time, because showAllChannels may have left a
        // GridLayoutManager on the shared list.
        settingsList.layoutManager = LinearLayoutManager(context)
        settingsList.adapter = adapter
        dividerDecoration.dividerPosition = -1
        // Dismiss comes before the flag and the hide post below: the dismiss listener raises
        // isMenuHidden and removes hideWindowTask, and both are set again afterwards.
        mainPopup.dismiss()
        // Measures with the new adapter already attached, so the size fits the new rows.
        resizeMovementWindow(expand)
        isMenuHidden = false
        // The x offset is this view's width less the popup's width and the margin, e.g. 400 − 300
        // − 12 = 88. The y offset of −(height + margin), e.g. −512 for height 500, lifts the popup
        // so its bottom sits 12 px above the anchor's bottom.
        mainPopup.showAsDropDown(anchor, width - mainPopup.width - settingsOffset, -mainPopup.height - settingsOffset)
        // Focus moves into the list so the D-pad drives its rows.
        settingsList.requestFocus()
        // Clearing first keeps just one hide pending, so the delay counts from this show.
        handler.removeCallbacks(hideWindowTask)
        handler.postDelayed(hideWindowTask, menuHideDelayMs)
        if (adapter === suggestTimerAdapter) {
            // A new runnable on each suggestions show, posted at half the hide delay, 15000 ms
            // with the defaults.
            handler.postDelayed(SuggestTimerAdapterRunnable(suggestTimerAdapter), menuHideDelayMs / 2)
        }
    }

    /** Like media3's settings window: the list's own size, within the screen less the offsets. */
    fun resizeMovementWindow(expand: Boolean) {
        // UNSPECIFIED lets the list report its full natural size, before any clamping.
        settingsList.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        // The root view's size stands in for the screen size.
        val screen = rootView
        // Example: root width 1920 and margin 24 give maxWidth 1872; with expand, a measured width
        // of 600 becomes max(600, 960) = 960, and min(960, 1872) keeps 960. If the root has not
        // been laid out, maxWidth is not positive and the measured width is used as is.
        val maxWidth = screen.width - settingsOffset * 2
        var itemWidth = settingsList.measuredWidth
        if (expand) itemWidth = maxOf(itemWidth, screen.width / 2)
        mainPopup.width = if (maxWidth > 0) minOf(itemWidth, maxWidth) else itemWidth
        // Same limit for the height: a 2000 px list on a 1080 px root with margin 24 is cut to
        // 1032.
        val maxHeight = screen.height - settingsOffset * 2
        val totalHeight = settingsList.measuredHeight
        mainPopup.height = if (maxHeight > 0) minOf(totalHeight, maxHeight) else totalHeight
    }

    /** Shows every channel of the playlist; position is the row to focus, -1 for the current one. */
    fun showAllChannels(position: Int) {
        // Rows and columnCount are rebuilt before the grid manager reads the column count.
        refreshAllChannels()
        settingsList.layoutManager = GridLayoutManager(context, allChannelsAdapter.columnCount)
        settingsList.adapter = allChannelsAdapter
        // Draws the divider between the recents block and the full list, or none when dividerIndex
        // is -1.
        dividerDecoration.dividerPosition = allChannelsAdapter.dividerIndex
        mainPopup.dismiss()
        // Always expanded, so the grid is at least half the root width.
        resizeMovementWindow(true)
        isMenuHidden = false
        val anchor = channelsButton ?: this
        mainPopup.showAsDropDown(anchor, width - mainPopup.width - settingsOffset, -mainPopup.height - settingsOffset)
        var row = position
        // Out-of-range positions, including -1, fall back to the first row that holds slot 0's
        // url. indexOf gives -1 when there is none, and maxOf turns that into 0.
        if (row < 0 || row >= allChannelsAdapter.itemCount) {
            row = maxOf(0, allChannelsAdapter.channelUrls.indexOf(PlayerActivity.channelUris[0]?.toString()))
        }
        settingsList.scrollToPosition(row)
        settingsList.requestFocus()
        handler.removeCallbacks(hideWindowTask)
        handler.postDelayed(hideWindowTask, menuHideDelayMs)
    }


    /** Shows the playlist's groups, with each channel's programme now and next, in the groups popup. */
    fun showFolderList(adapter: FolderPlaylistListAdapter, anchor: View) {
        // Rebuilds the groups from the current playlist before the window is shown.
        updateFolderList(playlistListManager.playlistInfo)
        mainPopup.dismiss()
        // At least half the root width, or the anchor's width if that is larger: a 1920 root and
        // an 80 px anchor give 960.
        groupsPopup.width = maxOf(rootView.width / 2, anchor.width)
        groupsPopup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Unlike the main popup, it drops down from the anchor, its top set 12 px above the
        // anchor's bottom for a margin of 12.
        groupsPopup.showAsDropDown(anchor, width - groupsPopup.width - settingsOffset, -settingsOffset)
        adapter.notifyDataSetChanged()
        folderListView.listView.requestFocus()
        // Starts the groups window's own close timer, which is separate from hideWindowTask.
        keepGroupsWindowAlive()
    }

    fun keepGroupsWindowAlive() {
        // Restarts the timer, so the window closes menuHideDelayMs after the last keep-alive call.
        handler.removeCallbacks(dismissGroupsTask)
        handler.postDelayed(dismissGroupsTask, menuHideDelayMs)
    }

    /** Loads the playlist's groups (in playlist order) and their channel keys into the groups list. */
    fun updateFolderList(playlistInfo: PlaylistListInfo) {
        folderListAdapter.playlistInfo = playlistInfo
        folderListAdapter.waypointManager = waypointService
        folderListAdapter.playlistData = playlistListManager
        val names = ArrayList<String>()
        // Groups in channelGroups order come first, with nulls and duplicates skipped; groups
        // found only among groupChannels' keys are appended after them. Example: [News, null,
        // Sport, News] with keys {Sport, Kids} gives [News, Sport, Kids].
        for (group in playlistInfo.channelGroups) if (group != null && !names.contains(group)) names.add(group)
        for (group in playlistInfo.groupChannels.keys) if (!names.contains(group)) names.add(group)
        folderNames = names
        folderListAdapter.groupNames = names
        folderListAdapter.childrenByGroup = playlistInfo.groupChannels
        folderListAdapter.notifyDataSetChanged()
        // Runs after the notify, so the window's update sees the new rows.
        refreshPopup()
    }

    /** Re-measures the groups window after its rows changed and keeps it open. */
    fun refreshPopup() {
        // Does nothing while the window is closed; in that case no close timer is started either.
        if (groupsPopup.isShowing) {
            groupsPopup.update()
            keepGroupsWindowAlive()
        }
    }

    /** Updates the main list's subtitles and the countdown from the current timers. */
    fun refresh() {
        // Edited in place: indices 1 to 3 are the timers and channel rows, so movement_main_titles
        // needs at least four entries.
        val subtitles = movementAdapter.subtitles
        // Shows the chosen timer's label only while its index is in range and movingProp is still
        // ahead; otherwise the row shows off.
        subtitles[1] = if (movementTimerAdapter.selectedIndex in movementTimerAdapter.labels.indices && hasActiveMovements())
            movementTimerAdapter.labels[movementTimerAdapter.selectedIndex] else resources.getString(R.string.movement_off)
        // The sleep row shows off whenever hasTimer() is false, which includes the default off
        // row.
        subtitles[2] = if (hasTimer()) shutdownTimerAdapter.labels[shutdownTimerAdapter.selectedIndex] else resources.getString(R.string.movement_off)
        subtitles[3] = PlayerActivity.currentChannelName ?: ""
        movementAdapter.notifyDataSetChanged()
        update()
        // While the popup is open, it is re-measured for the new subtitles and moved by the same
        // placement rule as showMenu.
        if (mainPopup.isShowing) {
            resizeMovementWindow(false)
            mainPopup.update(channelsButton ?: this, width - mainPopup.width - settingsOffset, -mainPopup.height - settingsOffset, -1, -1)
        }
    }

    /** Shows or hides the countdown for the channel timer. */
    fun update() {
        // A movingProp of -1 always hides the countdown. Showing it does not start it;
        // dummySetActiveMovementTimer does that.
        if (movingProp > System.currentTimeMillis()) {
            countdown.visibility = View.VISIBLE
        } else {
            countdown.stop()
            countdown.visibility = View.GONE
        }
    }

    /**
     * Rebuilds the all-channels rows: row 0 is the slot chooser, then above the divider the lead
     * block of getIdsOfAllRecentsFirst (the current channel, the pinned, the recents newest
     * first), then every channel of the playlist.
     */
    fun refreshAllChannels() {
        val info = playlistListManager.playlistInfo
        val ids = ArrayList<String?>()
        val urls = ArrayList<String?>()
        val names = ArrayList<String?>()
        val numbers = ArrayList<String>()
        // Row 0 is the slot chooser: an empty id and number, slot 0's url and the key label of
        // highlightIndex.
        ids.add("")
        urls.add(PlayerActivity.channelUris[0]?.toString())
        names.add(PlayerActivity.getKeyLabel(allChannelsAdapter.highlightIndex))
        numbers.add("")
        // take runs before mapNotNull, so a key missing from the playlist still uses up a place.
        // Example: recents [k7, kX, k2] with a count of 2 keep [k7, kX]; kX matches no url, so the
        // lead holds only k7's index.
        val lead = waypointService.getIdsOfAllRecentsFirst().take(waypointService.topSignificanceCount)
            .mapNotNull { key -> info.channelUrls.indices.firstOrNull { channelKey(info, it) == key } }
        // Lead channels appear twice, once in the lead block and again at their place in the full
        // list.
        for (i in lead + info.channelUrls.indices) {
            val key = channelKey(info, i)
            ids.add(key)
            urls.add(info.channelUrls[i])
            names.add(info.channelNames.getOrNull(i) ?: info.channelUrls[i])
            // The playlist's own number for the key if it has one, otherwise the 1-based position,
            // e.g. index 4 shows 5.
            numbers.add((info.channelNumbers[key] ?: (i + 1)).toString())
        }
        allChannelsAdapter.channelIds = ids.toTypedArray()
        allChannelsAdapter.channelUrls = urls.toTypedArray()
        allChannelsAdapter.channelNames = names.toTypedArray()
        allChannelsAdapter.channelNumbers = numbers.toTypedArray()
        // Looked up by id; row 0 uses the empty id.
        allChannelsAdapter.favourites = Array(ids.size) { waypointService.pinnedUrls[ids[it]] }
        allChannelsAdapter.undesirableStates = Array(ids.size) {
            // Row 0 is never greyed out.
            if (it > 0 && !playlistListManager.isChannelDesirable(urls[it])) 1 else 0
        }
        // Counts the chooser row, so a lead of 3 puts the divider at row 4, the first row of the
        // full list.
        allChannelsAdapter.dividerIndex = if (lead.isEmpty()) -1 else lead.size + 1
        dividerDecoration.dividerPosition = allChannelsAdapter.dividerIndex
    }

    // a channel's tvg-id, which lookupUrl turns back into its url
    private fun channelKey(info: PlaylistListInfo, i: Int): String =
        info.tvgIds[info.channelUrls[i]] ?: info.channelUrls[i]

    /**
     * Rebuilds the channel timer rows from the waypoint service's move-next cards; the last row
     * is "off". position is the row to scroll to, -1 for none.
     */
    fun refreshUpNextStack(position: Int, randomizerC: Boolean) {
        // The cards are built and timers intermixed before movementEntries is read; the arrays
        // below follow its order.
        waypointService.buildMoveNextCards(randomizerC)
        waypointService.intermixHelpfulTimers()
        val entries = waypointService.movementEntries
        val adapter = movementTimerAdapter
        // Every row array except entryTitles gets one extra row at the end for off, with value 0.
        // Three entries make four rows.
        adapter.values = FloatArray(entries.size + 1) { if (it < entries.size) entries[it].whence else 0f }
        adapter.labels = Array(entries.size + 1) {
            if (it < entries.size) entries[it].programmeDisplay ?: entries[it].url else resources.getString(R.string.movement_off)
        }
        adapter.titles = Array(entries.size + 1) { if (it < entries.size) entries[it].programmeName else null }
        adapter.subtitles = Array(entries.size + 1) { if (it < entries.size) entries[it].ProgrammeDesc else null }
        adapter.entryTitles = Array(entries.size) { entries[it].programmeName ?: "" }
        adapter.skullFlags = BooleanArray(entries.size + 1) { it < entries.size && waypointService.isUndesirable(entries[it].programmeName ?: "") }
        // Rows whose entry has isThird true; previousPositions holds the first and the last of
        // them, or -1 for each when there are none.
        adapter.highlightPositions = entries.indices.filter { entries[it].isThird == true }.toIntArray()
        adapter.previousPositions = arrayListOf(adapter.highlightPositions.firstOrNull() ?: -1, adapter.highlightPositions.lastOrNull() ?: -1)
        adapter.sortedSelectIndexes = waypointService.currentSmartSelections()
        adapter.notifyDataSetChanged()
        // Scrolls only when the list is showing the timer rows.
        if (position >= 0 && settingsList.adapter === adapter) settingsList.scrollToPosition(position)
    }

    /** Rebuilds the suggestion rows: refresh, the current card, the pending cards, more, cancel. */
    fun refreshSuggestions() {
        val labels = ArrayList<String>()
        labels.add(resources.getString(R.string.movement_refresh_suggestions))
        labels.add(waypointService.currentWaypoint?.programmes?.firstOrNull()?.programmeName ?: "")
        val pending = waypointService.pendingWaypoints
        // Example: 8 pending cards with a limit of 5 give nine rows (refresh, current, five cards,
        // more, cancel).
        for (i in 0 until minOf(pending.size, suggestionLimit)) {
            labels.add(pending[i].programmes.firstOrNull()?.programmeName ?: pending[i].names.firstOrNull() ?: "")
        }
        labels.add(resources.getString(R.string.movement_more_suggestions))
        labels.add(resources.getString(R.string.movement_cancel))
        suggestTimerAdapter.labels = labels.toTypedArray()
        // The index of the cancel row, 8 in the nine-row example.
        waypointService.lastPosition = labels.size - 1
        suggestTimerAdapter.notifyDataSetChanged()
    }

    fun showMoreSuggestions() {
        // Each call shows five more cards, then measures the list as expanded.
        suggestionLimit += 5
        refreshSuggestions()
        resizeMovementWindow(true)
    }

    /**
     * True only while the main popup is open with the suggestion rows.
     */
    fun isSuggestionDiaglogMenuOpen(): Boolean = mainPopup.isShowing && settingsList.adapter === suggestTimerAdapter

    /** Shows the suggestions that waited for the guide. */
    fun showPending() {
        // Passing switchPlaylist true clears the edge guards, and expand true widens the window.
        showMenu(suggestTimerAdapter, channelsButton ?: this, true, true)
    }

    /** After a guide refresh: the channel rows and the subtitles show the new programmes. */
    fun updateGuide() {
        // The channel rows are rebuilt only when they are on screen.
        if (mainPopup.isShowing && settingsList.adapter === allChannelsAdapter) {
            refreshAllChannels()
            allChannelsAdapter.notifyDataSetChanged()
        }
        refresh()
    }

    /** Re-reads the chosen channel timers; position is the row to scroll to, -1 for none. */
    fun scheduleTimers(position: Int, randomizerC: Boolean) {
        // Both the timer rows and the suggestion rows are rebuilt from the waypoint service.
        refreshUpNextStack(position, randomizerC)
        refreshSuggestions()
    }

    fun dummySetActiveMovementTimer(remainingMs: Long) {
        // Two clocks are set: movingProp on the wall clock for hasActiveMovements, and the
        // chronometer base on elapsedRealtime. 90000 ms shows 1:30 counting down.
        movingProp = System.currentTimeMillis() + remainingMs
        countdown.base = SystemClock.elapsedRealtime() + remainingMs
        countdown.isCountDown = true
        countdown.visibility = View.VISIBLE
        countdown.start()
    }

    fun cancelMovement() {
        // The service's jolt timer stops first, then the menu's own timer state is cleared.
        waypointService.killJoltTimer()
        clearMovementTimer()
    }

    fun clearMovementTimer() {
        // With -1, hasActiveMovements() is false and update() hides the countdown.
        movingProp = -1L
        movementTimerAdapter.selectedIndex = -1
        selectedMovementPosition = -1
        update()
    }

    /** Cancels the sleep timer (the shutdown list goes back to "off") and its pending stop. */
    fun cancelTimer() {
        // The last index is the off row, so hasTimer() turns false.
        shutdownTimerAdapter.selectedIndex = shutdownTimerAdapter.values.size - 1
        listener.cancelShutdown()
        update()
    }

    /**
     * True only for a selected index from 0 to size − 2. The default size − 1, the off row, gives
     * false, and so does any negative index.
     */
    fun hasTimer(): Boolean = shutdownTimerAdapter.selectedIndex < shutdownTimerAdapter.values.size - 1 &&
            shutdownTimerAdapter.selectedIndex >= 0

    fun hasActiveMovements(): Boolean = movingProp > System.currentTimeMillis()

    /**
     * True when either the sleep timer or the channel timer is running.
     */
    fun hasTimers(): Boolean = hasTimer() || hasActiveMovements()

    /** Stamps a played channel's key (its guide id, as the tick stores the slots') among the recents. */
    fun markChannelRecent(url: String?) {
        // Returns without stamping when urlToName has no entry for url, which includes a null url.
        waypointService.recentTimestamps[playlistListManager.playlistInfo.urlToName[url] ?: return] = System.currentTimeMillis()
    }

    /** Plays url in the current slot; force reloads it even when it already plays there. */
    fun loadUri(url: String, force: Boolean) {
        // The channel is marked recent before the switch, so the next all-channels rebuild shows
        // it in the lead.
        markChannelRecent(url)
        // Loads into the slot given by PlayerActivity.currentMediaIndex.
        listener.switchSecondaryUri(PlayerActivity.currentMediaIndex, url, force)
    }

    /** Main list: suggestions, channel timers, sleep timer, all channels, groups, close. */
    @UnstableApi
    class MovementAdapter(@JvmField val menu: StyledMovementButtonMenu) : RecyclerView.Adapter<MovementViewHolder>() {
        @JvmField val titles: Array<String> = menu.resources.getStringArray(R.array.movement_main_titles)
        /**
         * One subtitle per title, all empty at first and filled by refresh().
         */
        @JvmField val subtitles: Array<String> = Array(titles.size) { "" }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovementViewHolder =
            MovementViewHolder(menu, LayoutInflater.from(parent.context).inflate(R.layout.movement_menu_item, parent, false))

        override fun onBindViewHolder(holder: MovementViewHolder, position: Int) {
            holder.titleText.text = titles[position]
            holder.subtitleText.text = subtitles[position]
            // Empty subtitles are hidden so that a row keeps only its title.
            holder.subtitleText.visibility = if (subtitles[position].isEmpty()) View.GONE else View.VISIBLE
            // A new key listener on each bind, so it always holds the row's current position.
            holder.itemView.setOnKeyListener(MovementAdapterKeyListener(this, position))
        }

        override fun getItemCount(): Int = titles.size
    }

    @UnstableApi
    class MovementViewHolder(@JvmField val menu: StyledMovementButtonMenu, itemView: View) : RecyclerView.ViewHolder(itemView) {
        @JvmField val titleText: TextView = itemView.findViewById<TextView>(R.id.movement_item_title)!!
        @JvmField val subtitleText: TextView = itemView.findViewById<TextView>(R.id.movement_item_subtitle)!!

        init {
            // Set once in the holder's init, while the sub adapters set their click listeners on
            // each bind.
            itemView.setOnClickListener(ViewClickHandler(0, this))
        }
    }

    /** A row of the sub lists: a slot or check mark, a channel number and a title. */
    class SubMovementViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @JvmField val titleText: TextView = itemView.findViewById<TextView>(R.id.movement_sub_title)!!
        @JvmField val channelNumberText: TextView = itemView.findViewById<TextView>(R.id.movement_sub_number)!!
        @JvmField val checkView: View = itemView.findViewById<View>(R.id.movement_sub_check)!!
    }

    /** The channel timer rows (move-next cards); the last row is "off". */
    @UnstableApi
    class MovementTimerAdapter(@JvmField val menu: StyledMovementButtonMenu) : RecyclerView.Adapter<SubMovementViewHolder>() {
        @JvmField val owner = menu
        /**
         * Starts as a single off row until refreshUpNextStack fills the arrays.
         */
        @JvmField var values = floatArrayOf(0f)
        @JvmField var labels: Array<String> = arrayOf(menu.resources.getString(R.string.movement_off))
        @JvmField var titles: Array<String?> = arrayOf(null)
        @JvmField var subtitles: Array<String?> = arrayOf(null)
        @JvmField var entryTitles: Array<String>? = null
        @JvmField var skullFlags = BooleanArray(1)
        @JvmField var sortedSelectIndexes: Array<Boolean>? = null
        @JvmField var previousPositions = arrayListOf(-1, -1)
        @JvmField var highlightPositions = IntArray(0)
        @JvmField var selectedIndex = -1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubMovementViewHolder = subHolder(parent)

        override fun onBindViewHolder(holder: SubMovementViewHolder, position: Int) {
            holder.titleText.text = labels[position]
            holder.channelNumberText.text = ""
            // A row is checked when it is the chosen timer or when the smart selections mark it,
            // so several rows can be checked at once.
            val chosen = position == selectedIndex || sortedSelectIndexes?.getOrNull(position) == true
            holder.checkView.visibility = if (chosen) View.VISIBLE else View.INVISIBLE
            // Colour precedence: an undesirable programme is grey, then a highlighted row, and
            // otherwise white.
            holder.titleText.setTextColor(ContextCompat.getColor(holder.itemView.context,
                if (skullFlags.getOrNull(position) == true) R.color.relaxo_badboy_grey
                else if (highlightPositions.contains(position)) R.color.bedrock_highlight else R.color.white))
            holder.itemView.setOnClickListener(MenuItemClickListener(this, position, 0))
            holder.itemView.setOnKeyListener(MovementTimerAdapterKeyListener(this, position))
            holder.itemView.setOnLongClickListener(ProgrammeLongClickListener(this, position, 1))
        }

        override fun getItemCount(): Int = labels.size
    }

    /** The sleep timer rows in minutes; the last row is "off". */
    @UnstableApi
    class ShutdownTimerAdapter(@JvmField val menu: StyledMovementButtonMenu) : RecyclerView.Adapter<SubMovementViewHolder>() {
        /**
         * Minutes for each row; the final 0 is the off row, and its label is the off string
         * instead of a minute count.
         */
        @JvmField val values = floatArrayOf(15f, 30f, 60f, 90f, 120f, 180f, 0f)
        @JvmField val labels: Array<String> = Array(values.size) {
            if (it < values.size - 1) menu.resources.getString(R.string.movement_minutes, values[it].toInt())
            else menu.resources.getString(R.string.movement_off)
        }
        /**
         * Starts on the off row.
         */
        @JvmField var selectedIndex = values.size - 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubMovementViewHolder = subHolder(parent)

        override fun onBindViewHolder(holder: SubMovementViewHolder, position: Int) {
            holder.titleText.text = labels[position]
            holder.channelNumberText.text = ""
            holder.checkView.visibility = if (position == selectedIndex) View.VISIBLE else View.INVISIBLE
            holder.itemView.setOnClickListener(MenuItemClickListener(this, position, 1))
            holder.itemView.setOnKeyListener(ShutdownTimerAdapterKeyListener(this))
        }

        override fun getItemCount(): Int = labels.size
    }

    /** The suggestion rows, see refreshSuggestions(). */
    @UnstableApi
    class SuggestTimerAdapter(@JvmField val menu: StyledMovementButtonMenu) : RecyclerView.Adapter<SubMovementViewHolder>() {
        @JvmField var labels: Array<String> = arrayOf()
        /**
         * Starts on row 1, the current card.
         */
        @JvmField var selectedIndex = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubMovementViewHolder = subHolder(parent)

        override fun onBindViewHolder(holder: SubMovementViewHolder, position: Int) {
            holder.titleText.text = labels[position]
            holder.channelNumberText.text = ""
            holder.checkView.visibility = if (position == selectedIndex) View.VISIBLE else View.INVISIBLE
            holder.itemView.setOnClickListener(MenuItemClickListener(this, position, 2))
            holder.itemView.setOnKeyListener(SuggestTimerAdapterKeyListener(this, position))
        }

        override fun getItemCount(): Int = labels.size
    }

    /**
     * Every channel of the playlist, with its number, its slot marker (A, B, C) or favourite star.
     * highlightIndex is the slot a chosen channel goes to (3 is X, the surf slot).
     */
    @UnstableApi
    class AllChannelsAdapter(@JvmField val `this$0`: StyledMovementButtonMenu) : RecyclerView.Adapter<SubMovementViewHolder>() {
        @JvmField val owner = `this$0`
        @JvmField val menu = `this$0`
        @JvmField var channelIds: Array<String?> = arrayOf()
        @JvmField var channelUrls: Array<String?> = arrayOf()
        @JvmField var channelNames: Array<String?> = arrayOf()
        @JvmField var channelNumbers: Array<String> = arrayOf()
        @JvmField var favourites: Array<Boolean?> = arrayOf()
        @JvmField var undesirableStates: Array<Int> = arrayOf()
        @JvmField var dividerIndex = -1
        @JvmField var highlightIndex = 0
        @JvmField var surfSlot = 0
        /**
         * Used as the span count when showAllChannels builds its grid.
         */
        @JvmField var columnCount = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubMovementViewHolder = subHolder(parent)

        override fun onBindViewHolder(holder: SubMovementViewHolder, position: Int) {
            val res = menu.resources
            holder.titleText.text = channelNames[position]
            holder.channelNumberText.text = channelNumbers[position]
            holder.titleText.setTextColor(res.getColor(if (undesirableStates[position] == 1) R.color.relaxo_badboy_grey else R.color.white))
            val url = channelUrls[position]
            // The first of slots 0 to 2 that plays this row's url, or -1 when none of them does or
            // the row has no url.
            val slot = if (url == null) -1 else (0..2).firstOrNull { PlayerActivity.channelUris[it]?.toString() == url } ?: -1
            val check = holder.checkView as ImageView
            // Precedence: row 0 shows the chooser, then a slot marker, then a favourite star, and
            // otherwise no mark.
            if (position == 0) {
                applyHighlight(holder)
            } else if (slot >= 0) {
                check.setImageDrawable(res.getDrawable(intArrayOf(R.drawable.alata_a_plain, R.drawable.alata_b_plain, R.drawable.alata_c_plain)[slot]))
                check.visibility = View.VISIBLE
                holder.channelNumberText.setTextColor(res.getColor(R.color.bedrock_highlight_green_muted))
            } else if (favourites.getOrNull(position) == true) {
                check.setImageDrawable(res.getDrawable(R.drawable.ic_baseline_star_24))
                check.visibility = View.VISIBLE
                holder.channelNumberText.setTextColor(res.getColor(R.color.bedrock_highlight_torq))
            } else {
                check.visibility = View.INVISIBLE
                holder.channelNumberText.setTextColor(res.getColor(R.color.greyish_white))
            }
            // All four listeners are rebuilt on each bind, so each one holds the row's current
            // position, holder and url.
            holder.itemView.onFocusChangeListener = MovementFocusChangeListener(this, position, holder, url)
            holder.itemView.setOnClickListener(MovementClickListener(this, position, holder))
            holder.itemView.setOnKeyListener(ChannelKeyListener(this, position))
            holder.itemView.setOnLongClickListener(ProgrammeLongClickListener(this, position, 0))
        }

        /** Row 0 shows the slot a chosen channel will go to. */
        fun applyHighlight(holder: SubMovementViewHolder) {
            val res = menu.resources
            val check = holder.checkView as ImageView
            // highlightIndex % 4 picks among A, B, C and X, so 5 shows B.
            check.setImageDrawable(res.getDrawable(intArrayOf(R.drawable.alata_a_highlight, R.drawable.alata_b_highlight,
                R.drawable.alata_c_highlight, R.drawable.alata_x_highlight)[highlightIndex % 4]))
            check.visibility = View.VISIBLE
            holder.titleText.text = res.getString(R.string.movement_choose_for, PlayerActivity.getKeyLabel(highlightIndex))
            holder.channelNumberText.text = ""
        }

        /**
         * Row count follows channelNames, so every array that refreshAllChannels fills must have
         * the same length.
         */
        override fun getItemCount(): Int = channelNames.size
    }

    companion object {
        /** The list shown in the main popup. */
        lateinit var settingsList: RecyclerView
        /** The same list, as the channel timer code names it. */
        lateinit var movementView: RecyclerView
        @JvmField var wasDismissed = false

        /**
         * Shared by all the sub adapters. attachToRoot is false because the RecyclerView adds the
         * row itself.
         */
        fun subHolder(parent: ViewGroup): SubMovementViewHolder =
            SubMovementViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.movement_menu_sub_item, parent, false))

        /**
         * A timer of zero minutes switches at once; on a phone that is asked first. Returns true
         * when the question is shown (its OK sets the timer), false when nothing was asked.
         */
        @JvmStatic
        fun showPhoneConfirm(menu: StyledMovementButtonMenu, position: Int): Boolean {
            val adapter = menu.movementTimerAdapter
            val label = adapter.labels[position]
            // the channel the row switches to, as MenuItemClickListener picks it
            val url = when {
                // A highlighted row maps to slot index 2; a label with "| A" but not "| A
                // overruns" maps to slot 0; any other row asks the waypoint service for its url.
                adapter.highlightPositions.contains(position) -> PlayerActivity.channelUris[2]?.toString()
                label.contains("| A") && !label.contains("| A overruns") -> PlayerActivity.channelUris[0]?.toString()
                else -> menu.waypointService.movementItemUrl(position)
            } ?: return false
            // A null url returns false before this point, so no dialog is shown for a row with no
            // channel.
            AlertDialog.Builder(menu.listener.activity)
                .setMessage(menu.resources.getString(R.string.movement_switch_now, label))
                .setPositiveButton(R.string.confirm_ok) { _, _ ->
                    if (menu.waypointService.authorizeJolt(500L, url)) {
                        applyMovementTimer(menu, adapter.values[position], position, adapter.values.size, false)
                    }
                }
                .setNegativeButton(R.string.confirm_back, null)
                .show()
            // Returns true as soon as the dialog is up, before the user has answered.
            return true
        }

        /** Marks the chosen channel timer row and starts (or, with off, clears) the countdown. */
        @JvmStatic
        fun applyMovementTimer(menu: StyledMovementButtonMenu, minutes: Float, position: Int, count: Int, off: Boolean) {
            val adapter = menu.movementTimerAdapter
            menu.lastTimerRequestTime = System.currentTimeMillis()
            // The last row is off: with count 4, position 3 clears the timer, just as off does.
            if (off || position >= count - 1) {
                menu.clearMovementTimer()
            } else {
                adapter.selectedIndex = position
                menu.selectedMovementPosition = position
                // Minutes become milliseconds with a 500 ms floor: 2.5 gives 150000, and 0 gives
                // 500.
                menu.dummySetActiveMovementTimer(maxOf((minutes * 60f * 1000f).toLong(), 500L))
            }
            adapter.notifyDataSetChanged()
            // The activity refreshes its options before the menu re-reads its subtitles.
            menu.listener.refreshMovementOptions()
            menu.refresh()
        }

        /** Marks the chosen sleep timer row; the shutdown follows after that many idle minutes. */
        @JvmStatic
        fun applyShutdownTimer(menu: StyledMovementButtonMenu, minutes: Float, position: Int, count: Int) {
            val adapter = menu.shutdownTimerAdapter
            // Set even for the off row, which makes hasTimer() false.
            adapter.selectedIndex = position
            menu.lastTimerRequestTime = System.currentTimeMillis()
            if (position < count - 1) {
                // Example: 30 minutes gives now + 1,800,000 ms.
                PlayerActivity.timeStopAt = System.currentTimeMillis() + (minutes * 60f * 1000f).toLong()
                // toInt truncates, so 1.5 minutes would pass 1; every listed value is a whole
                // number.
                menu.listener.shutdownAfterInactivity(minutes.toInt())
            } else {
                // -1 for the off row.
                PlayerActivity.timeStopAt = -1L
            }
            adapter.notifyDataSetChanged()
            menu.refresh()
        }
    }
}
