package com.dradario.relaxoplayer

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerControlView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradario.relaxoplayer.utils.CustomPositionItemDecoration

/**
 * The channels (movement) button and its menus. Like media3's PlayerControlView settings window,
 * one focusable PopupWindow (mainPopup) holds one RecyclerView (settingsList) whose adapter is
 * swapped between the main list (MovementAdapter), the suggestions, the channel timers, the sleep
 * timer and all channels; the groups list is a second popup (groupsPopup). The activity calls
 * setMovementButtonListener() and setControllerView() once, and open() from its channels button.
 *
 * First step: the members that need PlayerActivity, WaypointManagerService,
 * PlaylistListManagerImpl and the folder list (listener, waypointService, playlistListManager,
 * folderListView, folderListAdapter, setListener) come with those classes.
 */
@UnstableApi
class StyledMovementButtonMenu : LinearLayout {

    @JvmField val mainPopup: PopupWindow
    @JvmField val groupsPopup: PopupWindow
    @JvmField val secondaryPopup: PopupWindow
    @JvmField val settingsOffset: Int
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val resources: Resources

    @JvmField var menuHideDelayMs: Long = 30000L
    @JvmField var shortDelayMs: Long = 5000L
    @JvmField var tinyDelayMs: Long = 300L

    lateinit var controllerView: PlayerControlView
    @JvmField var folderNames: ArrayList<String> = ArrayList()
    @JvmField var channelsButton: View? = null
    @JvmField val countdown: Chronometer

    @JvmField val movementAdapter: MovementAdapter
    @JvmField val movementTimerAdapter: MovementTimerAdapter
    @JvmField val suggestTimerAdapter: SuggestTimerAdapter
    @JvmField val shutdownTimerAdapter: ShutdownTimerAdapter
    @JvmField val allChannelsAdapter: AllChannelsAdapter
    @JvmField val dividerDecoration: CustomPositionItemDecoration

    @JvmField var guardEndMillis: Long = -1L
    @JvmField var lastConfirmMillis: Long = -1L
    @JvmField var lastTimerRequestTime: Long = -1L
    @JvmField var pendingMovementIndex = -1
    @JvmField var confirmedMovementIndex = -1
    @JvmField var selectedMovementPosition = -1
    @JvmField var lastProgs = -1
    @JvmField var suggestHoldActive = false
    @JvmField var movementHoldActive = false
    @JvmField var shutdownHoldActive = false
    @JvmField var isMenuHidden = true
    @JvmField var pendingShow = false
    @JvmField var pendingChannelName = ""
    /** When the chosen channel timer fires (epoch ms); -1 for none. */
    @JvmField var movingProp: Long = -1L

    @JvmField val hideWindowTask = Runnable { mainPopup.dismiss() }
    @JvmField val resetStateTask = Runnable {
        suggestHoldActive = false
        pendingMovementIndex = -1
        allChannelsAdapter.notifyDataSetChanged()
    }
    @JvmField val focusMoveTask: Runnable = ResetRunnable()
    @JvmField val dismissGroupsTask = Runnable { groupsPopup.dismiss() }
    @JvmField val hideControllerTask = Runnable { controllerView.hide() }
    @JvmField val showGroupChansTask = Runnable { }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        resources = context.resources
        LayoutInflater.from(context).inflate(R.layout.styled_movement_button, this, true)
        channelsButton = findViewById<ImageButton>(R.id.movement_channels_button)
        countdown = findViewById<Chronometer>(R.id.movement_countdown)!!
        settingsOffset = resources.getDimensionPixelSize(androidx.media3.ui.R.dimen.exo_settings_offset)

        settingsList = LayoutInflater.from(context).inflate(R.layout.movement_menu_list, null) as RecyclerView
        movementView = settingsList
        settingsList.layoutManager = LinearLayoutManager(context)
        settingsList.addOnScrollListener(RecyclerScrollListener(this))
        dividerDecoration = CustomPositionItemDecoration(ContextCompat.getDrawable(context, R.drawable.movement_divider)!!)
        settingsList.addItemDecoration(dividerDecoration)
        // the last argument makes the popup focusable, so it takes the D-pad keys while shown
        mainPopup = PopupWindow(settingsList, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        mainPopup.setOnDismissListener {
            isMenuHidden = true
            handler.removeCallbacks(hideWindowTask)
        }
        groupsPopup = PopupWindow(context)
        groupsPopup.isFocusable = true
        secondaryPopup = PopupWindow(LayoutInflater.from(context).inflate(R.layout.movement_secondary, null),
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)

        movementAdapter = MovementAdapter(this)
        movementTimerAdapter = MovementTimerAdapter(this)
        suggestTimerAdapter = SuggestTimerAdapter(this)
        shutdownTimerAdapter = ShutdownTimerAdapter(this)
        allChannelsAdapter = AllChannelsAdapter(this)
    }

    /** Opens the main list above the channels button. */
    fun open() {
        refresh()
        showMenu(movementAdapter, channelsButton ?: this, false, false)
    }

    /** Shows adapter in the main popup, sized to its rows, just above anchor. */
    fun showMenu(adapter: RecyclerView.Adapter<*>, anchor: View, expand: Boolean, switchPlaylist: Boolean) {
        if (switchPlaylist) {
            movementHoldActive = false
            shutdownHoldActive = false
            guardEndMillis = -1
        }
        settingsList.layoutManager = LinearLayoutManager(context)
        settingsList.adapter = adapter
        mainPopup.dismiss()
        resizeMovementWindow(expand)
        isMenuHidden = false
        mainPopup.showAsDropDown(anchor, width - mainPopup.width - settingsOffset, -mainPopup.height - settingsOffset)
        settingsList.requestFocus()
        handler.removeCallbacks(hideWindowTask)
        handler.postDelayed(hideWindowTask, menuHideDelayMs)
    }

    /** Like media3's settings window: the list's own size, within the screen less the offsets. */
    fun resizeMovementWindow(expand: Boolean) {
        settingsList.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        val screen = rootView
        val maxWidth = screen.width - settingsOffset * 2
        var itemWidth = settingsList.measuredWidth
        if (expand) itemWidth = maxOf(itemWidth, screen.width / 2)
        mainPopup.width = if (maxWidth > 0) minOf(itemWidth, maxWidth) else itemWidth
        val maxHeight = screen.height - settingsOffset * 2
        val totalHeight = settingsList.measuredHeight
        mainPopup.height = if (maxHeight > 0) minOf(totalHeight, maxHeight) else totalHeight
    }

    fun showAllChannels(position: Int) {}
    fun keepGroupsWindowAlive() {
        handler.removeCallbacks(dismissGroupsTask)
        handler.postDelayed(dismissGroupsTask, menuHideDelayMs)
    }
    fun refreshPopup() {}
    fun refresh() { update() }
    fun update() {
        if (movingProp <= System.currentTimeMillis()) {
            countdown.stop()
            countdown.visibility = View.GONE
        }
    }
    fun refreshAllChannels() {}
    fun refreshUpNextStack(position: Int, randomizerC: Boolean) {}
    fun refreshSuggestions() {}
    fun showMoreSuggestions() {}
    fun isSuggestionDiaglogMenuOpen(): Boolean = mainPopup.isShowing && settingsList.adapter === suggestTimerAdapter
    fun showPending() {}
    fun updateGuide() {}
    fun scheduleTimers(position: Int, randomizerC: Boolean) {}
    fun dummySetActiveMovementTimer(remainingMs: Long) {
        movingProp = System.currentTimeMillis() + remainingMs
        countdown.base = SystemClock.elapsedRealtime() + remainingMs
        countdown.isCountDown = true
        countdown.visibility = View.VISIBLE
        countdown.start()
    }
    fun cancelMovement() { clearMovementTimer() }
    fun clearMovementTimer() {
        movingProp = -1L
        movementTimerAdapter.selectedIndex = -1
        selectedMovementPosition = -1
        update()
    }
    fun cancelTimer() {
        shutdownTimerAdapter.selectedIndex = shutdownTimerAdapter.values.size - 1
        update()
    }
    fun hasTimer(): Boolean = shutdownTimerAdapter.selectedIndex < shutdownTimerAdapter.values.size - 1 &&
            shutdownTimerAdapter.selectedIndex >= 0
    fun hasActiveMovements(): Boolean = movingProp > System.currentTimeMillis()
    fun hasTimers(): Boolean = hasTimer() || hasActiveMovements()
    fun markChannelRecent(url: String?) {}
    fun loadUri(url: String, force: Boolean) {}

    @UnstableApi
    class MovementAdapter(@JvmField val menu: StyledMovementButtonMenu) : RecyclerView.Adapter<MovementViewHolder>() {
        @JvmField val titles: Array<String> = menu.resources.getStringArray(R.array.movement_main_titles)
        @JvmField val subtitles: Array<String> = Array(titles.size) { "" }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovementViewHolder =
            MovementViewHolder(menu, LayoutInflater.from(parent.context).inflate(R.layout.movement_menu_item, parent, false))

        override fun onBindViewHolder(holder: MovementViewHolder, position: Int) {
            holder.titleText.text = titles[position]
            holder.subtitleText.text = subtitles[position]
            holder.itemView.setOnKeyListener(MovementAdapterKeyListener(this, position))
        }

        override fun getItemCount(): Int = titles.size
    }

    @UnstableApi
    class MovementViewHolder(@JvmField val menu: StyledMovementButtonMenu, itemView: View) : RecyclerView.ViewHolder(itemView) {
        @JvmField val titleText: TextView = itemView.findViewById<TextView>(R.id.movement_item_title)!!
        @JvmField val subtitleText: TextView = itemView.findViewById<TextView>(R.id.movement_item_subtitle)!!
    }

    class SubMovementViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @JvmField val titleText: TextView = itemView.findViewById<TextView>(R.id.movement_sub_title)!!
        @JvmField val channelNumberText: TextView = itemView.findViewById<TextView>(R.id.movement_sub_number)!!
        @JvmField val checkView: View = itemView.findViewById<View>(R.id.movement_sub_check)!!
    }

    @UnstableApi
    class MovementTimerAdapter(@JvmField val menu: StyledMovementButtonMenu) : RecyclerView.Adapter<SubMovementViewHolder>() {
        @JvmField val owner = menu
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
        }
        override fun getItemCount(): Int = labels.size
    }

    @UnstableApi
    class ShutdownTimerAdapter(@JvmField val menu: StyledMovementButtonMenu) : RecyclerView.Adapter<SubMovementViewHolder>() {
        @JvmField val values = floatArrayOf(15f, 30f, 60f, 90f, 120f, 180f, 0f)
        @JvmField val labels: Array<String> = Array(values.size) {
            if (it < values.size - 1) menu.resources.getString(R.string.movement_minutes, values[it].toInt())
            else menu.resources.getString(R.string.movement_off)
        }
        @JvmField var selectedIndex = values.size - 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubMovementViewHolder = subHolder(parent)
        override fun onBindViewHolder(holder: SubMovementViewHolder, position: Int) {
            holder.titleText.text = labels[position]
        }
        override fun getItemCount(): Int = labels.size
    }

    @UnstableApi
    class SuggestTimerAdapter(@JvmField val menu: StyledMovementButtonMenu) : RecyclerView.Adapter<SubMovementViewHolder>() {
        @JvmField var labels: Array<String> = arrayOf()
        @JvmField var selectedIndex = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubMovementViewHolder = subHolder(parent)
        override fun onBindViewHolder(holder: SubMovementViewHolder, position: Int) {
            holder.titleText.text = labels[position]
        }
        override fun getItemCount(): Int = labels.size
    }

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
        @JvmField var columnCount = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubMovementViewHolder = subHolder(parent)
        override fun onBindViewHolder(holder: SubMovementViewHolder, position: Int) {
            holder.titleText.text = channelNames[position]
        }
        fun applyHighlight(holder: SubMovementViewHolder) {}
        override fun getItemCount(): Int = channelNames.size
    }

    companion object {
        /** The list shown in the main popup. */
        lateinit var settingsList: RecyclerView
        /** The same list, as the channel timer code names it. */
        lateinit var movementView: RecyclerView
        @JvmField var wasDismissed = false

        fun subHolder(parent: ViewGroup): SubMovementViewHolder =
            SubMovementViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.movement_menu_sub_item, parent, false))

        @JvmStatic
        fun showPhoneConfirm(menu: StyledMovementButtonMenu, position: Int): Boolean = false

        @JvmStatic
        fun applyMovementTimer(menu: StyledMovementButtonMenu, minutes: Float, position: Int, count: Int, off: Boolean) {}

        @JvmStatic
        fun applyShutdownTimer(menu: StyledMovementButtonMenu, minutes: Float, position: Int, count: Int) {}
    }
}
