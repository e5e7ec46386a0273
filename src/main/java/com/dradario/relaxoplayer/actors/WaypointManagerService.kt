/*
 * Turns the guide maps held by the playlist manager into timed channel-switch (jolt) choices for
 * slot 0 and two backing slots, and runs the switch the user picks. buildWaypointForUrl fills
 * currentWaypoint with one channel's programmes. buildMoveNextCards formats rows for slot 1 or 2,
 * adds Suggested rows from currentWaypoint, and pushes everything as a Movement onto
 * simpleMovementStack; intermixHelpfulTimers then merges that stack into the ordered
 * movementEntries menu. authorizeJolt records a picked row in chosenMovements and may call
 * scheduleJolt, which keeps one pending coroutine job that posts the jolt to the activity's
 * handler. sendEpgDataToInfobar reads the same state for the info bar.
 */
package com.dradario.relaxoplayer.actors

import androidx.lifecycle.lifecycleScope
import androidx.media3.common.util.UnstableApi
import com.dradario.relaxoplayer.PlayerActivity
import com.dradario.relaxoplayer.models.Movement
import com.dradario.relaxoplayer.models.Waypoint
import com.dradario.relaxoplayer.models.WaypointProgramme
import com.dradario.relaxoplayer.skiptv.manager.PlaylistListManagerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.jvm.internal.Ref

@UnstableApi
class WaypointManagerService(
    mMovementButtonListener: PlayerActivity.MovementButtonListener,
    mPlistMgrImpl: PlaylistListManagerImpl
) {

    /**
     * The listener carries the activity reference used for the housekeeping tick, the info bar,
     * the handler that runs jolts, notices and channel switches. movementButtonListener below is
     * only a read-only alias of this field, so reassigning it changes both.
     */
    var movementListener: PlayerActivity.MovementButtonListener = mMovementButtonListener
    val movementButtonListener get() = movementListener
    /**
     * Source of every guide map read here (stringData), of the EPG lookups
     * currentViaNowReturnedEpgItem and nexterEpgItem, and of the badProgrammesHardCodedAustralia
     * list that isUndesirable, authorizeJolt and toggleUndesirable share.
     */
    var playlistManager: PlaylistListManagerImpl = mPlistMgrImpl

    /**
     * Card of programmes for one channel, rebuilt by buildWaypointForUrl. buildMoveNextCards mines
     * it for Suggested rows, and intermixHelpfulTimers clears the movement stack only when this
     * card holds at least one programme.
     */
    var currentWaypoint: Waypoint? = null
    /**
     * Number of leading rows from getIdsOfAllRecentsFirst (slot 0's guide key, pinned keys and
     * recent keys) before the sorted full list starts.
     */
    var topSignificanceCount: Int = 0
    /**
     * Read by the autosurf coroutine after each wait; setting it false ends that loop at its next
     * wake-up.
     */
    var isAutosurfing: Boolean = false
    var isPrimed: Boolean = false
    /**
     * Menu position of the latest Suggested (_9999) row, set by intermixHelpfulTimers while it
     * orders the rows.
     */
    var suggestedStartIndex: Int = 0

    val ioScheduler = Dispatchers.IO
    /**
     * Only one jolt is pending at a time: scheduleJolt cancels this job before launching a new
     * one, and syncJoltTimers and killJoltTimer cancel it as well.
     */
    var joltJob: Job? = null
    /**
     * Loop started by startAutosurfTimers; each start cancels the previous one.
     */
    var autosurfJob: Job? = null

    var pendingWaypoints: ArrayList<Waypoint> = arrayListOf()

    /**
     * One Movement per buildMoveNextCards call, holding its formatted rows and the programmes
     * behind them. intermixHelpfulTimers flattens it and, when the waypoint card is not empty,
     * clears it; buildMoveNextCards also scans it for clashes before suggesting.
     */
    var simpleMovementStack: ArrayList<Movement> = arrayListOf()

    /**
     * Menu rows in display order. currentSmartSelections returns one flag per position, and
     * movementItemUrl reads by position.
     */
    var movementEntries = arrayListOf<Movement.MovementEntry>()
    /**
     * Switches the user has accepted, each a url and an epoch-millis start. The earliest one
     * drives the pending jolt, the info bar countdown and the row selections.
     */
    var chosenMovements = arrayListOf<Movement.MovementActual>()

    @JvmField var lastSeenTimesByUrl = hashMapOf<String, Long>()
    /**
     * Key to a last-used epoch time; getIdsOfAllRecentsFirst lists these keys newest first, after
     * the pinned ones.
     */
    var recentTimestamps = hashMapOf<String, Long>()
    /**
     * Only keys mapped to true are placed among the top rows, but any key present, true or false,
     * lets that value be listed again in the sorted block of getIdsOfAllRecentsFirst.
     */
    @JvmField var pinnedUrls = hashMapOf<String, Boolean>()
    @JvmField var selectedUrls = hashMapOf<String, Boolean>()
    /** The last row of the suggestions list (cancel); the menu sets it when it fills the list. */
    var lastPosition = -1


    var jumpStartTime: Long = -1
    var lastSuggestTime: Long = -1
    var lastPopTime: Long = -1
    /**
     * Epoch millis of the last refreshMovementOptions call from sendEpgDataToInfobar. Starting at
     * -1 lets the first refresh through; after that, refreshes come more than 240 seconds apart.
     */
    var lastBumpTime: Long = -1
    /** Epoch millis before which the guide's warning messages stay quiet. */
    @JvmField var nextPromptTime: Long = -1
    /** Set once the user dismissed one of the service's dialogs (DismissFlagListener). */
    @JvmField var dialogDismissed: Boolean = false

    var maxSignificance = 50

    val sixHourWindowMillis: Long = (6 * 60 * 60 * 1000).toLong()
    /**
     * Wait that scheduleJolt uses when given a delay of zero or less, and the period of the
     * autosurf loop.
     */
    val defaultJoltDelayMillis: Long = 22000L

    init {
        // the housekeeping tick (quiet hours, inactivity, leniency near a programme's end, bumping),
        // once a minute on the main thread while the activity lives
        movementListener.activity.lifecycleScope.launch {
            BeginTimerAction(this@WaypointManagerService, Ref.LongRef().apply { element = 60_000L }, 0).run()
        }
    }

    /**
     * rebuilds the current waypoint card for the channel behind the given url:
     * its current programme, a clipped restart of it and up to three following programmes
     */

    fun buildWaypointForUrl(url: String) {
        Timber.d("changeLastTrackFromCurrentSelectedCardSoSuggestionIsChanged selectedCard? ${url}")
        Timber.d("setting empty waypoint as card becuase I double up anyway later")
        // The card is replaced before any lookup, so an unknown url leaves currentWaypoint empty
        // rather than keeping the previous channel's programmes.
        currentWaypoint = Waypoint()
        // The url maps to the channel id used by the EPG lookups. A missing map or entry gives the
        // empty string, which ends the build straight away.
        val currentChid = playlistManager.stringData.epgurlHashMap?.get(url) ?: ""

        if (currentChid == "") {
            Timber.e("we fucked up, no chid from url " + url + " ")
            return
        } else {
            Timber.d("got a chid " + currentChid + " from url " + url)
            val intDiffToCurrentStart = playlistManager.stringData.epgsecondsdiffHashMap?.get(url) ?: -1
            // Slot 0's start-map value becomes the candidate start of the clipped restart entry
            // below.
            val primaryUri = PlayerActivity.channelUris[0]
            val xProgSecondCurrentProgStartTimeMs = playlistManager.stringData.epgstartHashMap?.get(url) ?: -1L
            val recentStartTimeOnSecondaryMs = playlistManager.stringData.epgstartHashMap?.get(primaryUri?.toString()) ?: -1L
            val intXProgrammeThroughDurationInMinsPartValue = playlistManager.stringData.epgthroughHashMap?.get(url) ?: -1
            // Steps back from the start-map time by the two minute counts. Example: a map time of
            // 21:00 with a diff of 10 and a through of 50 gives 20:00, and nexterEpgItem searches
            // for the programme following that time. A missing diff or through counts as -1, which
            // moves the time one minute later each.
            val secondsDiffToPutProgStartTimeWholeMinsStartTime = xProgSecondCurrentProgStartTimeMs - (intDiffToCurrentStart * 60 * 1000) - (intXProgrammeThroughDurationInMinsPartValue * 60 * 1000)
            val nowMs = System.currentTimeMillis()
            // The programme on air now on this channel; when it is null the card keeps no
            // programmes at all.
            val currentProgForProgramName =
                playlistManager.currentViaNowReturnedEpgItem(nowMs, currentChid, false)


            if (currentProgForProgramName != null) {


                val newTrack = WaypointProgramme(
                    currentProgForProgramName.programmeId,
                    url,
                    currentProgForProgramName.programmeName,
                    currentProgForProgramName.start,
                    currentProgForProgramName.stop,
                    currentProgForProgramName.through,
                    currentProgForProgramName.remaining
                )

                // First entry: the current programme with its own start and stop.
                currentWaypoint?.programmes?.add(newTrack)

                // five minutes before the current programme stops
                val lowerBoundDynamicallyClippyStartingPointMs = currentProgForProgramName.stop?.let { it - 300000 } ?: -1L
                val progStopMs = currentProgForProgramName.stop ?: -1L
                val upperBoundDynamicallyClippyStartingPointMs = currentProgForProgramName.start ?: -1L
                var calcedPostClippyStartTimeMs = recentStartTimeOnSecondaryMs
                // Slot 0's start is kept only when it is positive, before the programme's stop,
                // and more than five minutes of the programme remain. Otherwise it becomes four
                // minutes from now, or, in the last five minutes, the programme's own start, which
                // the next check rejects. Example: a 20:00–21:00 programme at 20:30 with slot 0
                // starting 20:10 keeps 20:10; with no slot 0 start it gives 20:34; at 20:57 it
                // gives 20:00.
                if (lowerBoundDynamicallyClippyStartingPointMs <= nowMs || calcedPostClippyStartTimeMs >= progStopMs || progStopMs <= 0 || calcedPostClippyStartTimeMs <= 0) {
                    calcedPostClippyStartTimeMs = if (lowerBoundDynamicallyClippyStartingPointMs > nowMs) {
                        nowMs + (60 * 1000 * 4) //diff = 4 mins
                    } else {
                        upperBoundDynamicallyClippyStartingPointMs
                    }
                }

                // The clipped copy is added only when its time lies after the programme's own
                // start, so the card never holds two entries with the same start here.
                if (calcedPostClippyStartTimeMs > 0 && calcedPostClippyStartTimeMs > currentProgForProgramName.start!!) {
                    val newTrack = WaypointProgramme(
                        currentProgForProgramName.programmeId,
                        url,
                        currentProgForProgramName.programmeName,
                        calcedPostClippyStartTimeMs,
                        currentProgForProgramName.stop,
                        currentProgForProgramName.through,
                        currentProgForProgramName.remaining
                    )

                    currentWaypoint?.programmes?.add(newTrack)
                }

                Timber.d("for suggest, got a current programme to add to a move next card: " + currentProgForProgramName.programmeName + " he starts at " + currentProgForProgramName.start + " on " + url)

                val emptyList: MutableList<WaypointProgramme> = mutableListOf()
                // Looks for the programme following the back-stepped time computed above, with a
                // fresh empty list.
                val nexterProgMaybeDuplicatedFastie = playlistManager.nexterEpgItem(emptyList, secondsDiffToPutProgStartTimeWholeMinsStartTime, currentChid, true)

                if (nexterProgMaybeDuplicatedFastie != null) {
                    // Resolved once from this first following programme and then reused as the url
                    // of the two entries after it, so all following entries on the card carry this
                    // url.
                    val resolvedUrl = playlistManager.resolveUrl(nexterProgMaybeDuplicatedFastie.url)!!
                    val mirrorXWaypointProgrammeFromPriorWorkStorageInsteadOfCallingEpgAgain = WaypointProgramme(
                        nexterProgMaybeDuplicatedFastie.programmeId,
                        resolvedUrl,
                        nexterProgMaybeDuplicatedFastie.programmeName,
                        nexterProgMaybeDuplicatedFastie.start,
                        nexterProgMaybeDuplicatedFastie.stop,
                        nexterProgMaybeDuplicatedFastie.through,
                        nexterProgMaybeDuplicatedFastie.remaining
                    )

                    // Skips a lookup that returned the current programme again, which would
                    // duplicate the first entry; the chain below still continues from this
                    // programme's stop either way.
                    if (nexterProgMaybeDuplicatedFastie.start != currentProgForProgramName.start) {
                        currentWaypoint?.programmes?.add(mirrorXWaypointProgrammeFromPriorWorkStorageInsteadOfCallingEpgAgain)
                        Timber.d("for suggest, got a quick programme to add to a move next card: " + nexterProgMaybeDuplicatedFastie.programmeName + " he starts at " + nexterProgMaybeDuplicatedFastie.start)
                    } else
                        Timber.d("for suggest, got same damn quick programme (usually because null current before this), ignoring: " + nexterProgMaybeDuplicatedFastie.programmeName + " he starts at " + nexterProgMaybeDuplicatedFastie.start)

                    // Each further lookup starts at the previous programme's stop, chaining one
                    // programme after another; neither later result is checked for a repeated
                    // start.
                    val nexter2ProgMaybeDuplicatedFastie =
                        playlistManager.nexterEpgItem(
                            arrayListOf(),
                            nexterProgMaybeDuplicatedFastie.stop,
                            currentChid,
                            true
                        )

                    if (nexter2ProgMaybeDuplicatedFastie != null) {
                        Timber.d("got another programme to add to current interrupt card: " + nexter2ProgMaybeDuplicatedFastie.programmeName + " @ " + nexter2ProgMaybeDuplicatedFastie.url)
                        val newTrack = WaypointProgramme(
                            nexter2ProgMaybeDuplicatedFastie.programmeId,
                            resolvedUrl,
                            nexter2ProgMaybeDuplicatedFastie.programmeName,
                            nexter2ProgMaybeDuplicatedFastie.start,
                            nexter2ProgMaybeDuplicatedFastie.stop,
                            nexter2ProgMaybeDuplicatedFastie.through,
                            nexter2ProgMaybeDuplicatedFastie.remaining
                        )
                        currentWaypoint?.programmes?.add(newTrack)

                        val nexter3ProgMaybeDuplicatedFastie =
                            playlistManager.nexterEpgItem(
                                arrayListOf(),
                                newTrack.stop,
                                currentChid,
                                true
                            )

                        if (nexter3ProgMaybeDuplicatedFastie != null) {
                            Timber.d("got another programme to add to current interrupt card: " + nexter3ProgMaybeDuplicatedFastie.programmeName + " @ " + nexter3ProgMaybeDuplicatedFastie.url)
                            val newTrack = WaypointProgramme(
                                nexter3ProgMaybeDuplicatedFastie.programmeId,
                                resolvedUrl,
                                nexter3ProgMaybeDuplicatedFastie.programmeName,
                                nexter3ProgMaybeDuplicatedFastie.start,
                                nexter3ProgMaybeDuplicatedFastie.stop,
                                nexter3ProgMaybeDuplicatedFastie.through,
                                nexter3ProgMaybeDuplicatedFastie.remaining
                            )
                            currentWaypoint?.programmes?.add(newTrack)
                        }
                    }
                }
            }
        }
    }


    /**
     * Fills the activity's info bar from the guide maps for the three channel slots. When a switch
     * is pending, the "next" text becomes a countdown to the earliest chosen movement. It ends by
     * asking the activity to update its sleep timer, except on the early returns.
     */
    fun sendEpgDataToInfobar() {

        val uri0 = PlayerActivity.channelUris[0]
        Timber.d("gatherEpgDataFromRamSendToInfobar " + PlayerActivity.channelUris.contentToString())
        // With no slot 0 channel nothing is sent, and the display keeps what it had.
        if (uri0 == null) return


        val programmeTitle = playlistManager.stringData.epgprogrammeNameHashMap?.get(uri0.toString()) ?: ""
        // A programme title for slot 0 selects the full display; without one, only channel names
        // are sent, and only if slot 0 has a name.
        if (programmeTitle != "") {

            val reminderTitle = playlistManager.stringData.channelNameHashMap?.get(
                PlayerActivity.channelUris[0]?.toString()
            ) ?: ""

            var nextProgrammeTitle = playlistManager.stringData.epgnextprogrammeNameHashMap?.get(
                PlayerActivity.channelUris[0]?.toString()
            ) ?: ""
            val progStart = playlistManager.stringData.epgstartHashMap?.get(
                PlayerActivity.channelUris[0]?.toString()
            ) ?: 0L
            // Whole minutes from now to the start-map time, truncated toward zero. A missing time
            // (0) gives a large negative value and the plain "Next" label. Example: 7.5 minutes
            // ahead gives 7 and "Next in 7m".
            var minsAgoOrIn = (progStart - System.currentTimeMillis()) / 1000 / 60

            var nextFinalString = if (minsAgoOrIn >= 0) {
                "Next in " + minsAgoOrIn + "m"
            } else {
                "Next"
            }
            Timber.d("nextFinalString at initially $nextFinalString")

            var nextProgrammeUrl: String? = playlistManager.stringData.epgnexturlHashMap?.get(
                PlayerActivity.channelUris[0]?.toString()
            ) ?: ""
            val ahead1ChannelTitle = playlistManager.stringData.channelNameHashMap?.get(
                PlayerActivity.channelUris[1]?.toString()
            ) ?: ""
            val ahead1ProgrammeTitle = playlistManager.stringData.epgprogrammeNameHashMap?.get(
                PlayerActivity.channelUris[1]?.toString()
            ) ?: ""
            val ahead2ChannelTitle = playlistManager.stringData.channelNameHashMap?.get(
                PlayerActivity.channelUris[2]?.toString()
            ) ?: ""
            val ahead2ProgrammeTitle = playlistManager.stringData.epgprogrammeNameHashMap?.get(
                PlayerActivity.channelUris[2]?.toString()
            ) ?: ""

            val infobarUrl = playlistManager.stringData.epgurlHashMap?.get(
                PlayerActivity.channelUris[0]?.toString()
            ) ?: ""
            // Channel id of the slot the activity marks active, which need not be slot 0; the url
            // of its current programme fills the eighth display field.
            val activeChannelChid = playlistManager.stringData.epgurlHashMap?.get(
                PlayerActivity.channelUris[PlayerActivity.activeChannelIndex]?.toString()
            ) ?: ""

            val now = System.currentTimeMillis()
            val currentProgFromPrimaryEpgPlaylist =
                playlistManager.currentViaNowReturnedEpgItem(now, activeChannelChid, false)

            val infobarUrlIsIdString: String = currentProgFromPrimaryEpgPlaylist?.url ?: ""


            val movingProp = PlayerActivity.movementMenu.movingProp
            val movingExpect = PlayerActivity.timeStopAt

            // A positive movingProp or timeStopAt, or any chosen movement, switches to timer mode.
            if (movingProp > 0 || movingExpect > 0 || chosenMovements.isNotEmpty()) {
                Timber.d("we are aware of an existing timer!")

                // Takes movingProp when it is positive and either earlier than timeStopAt or
                // timeStopAt is unset, else timeStopAt. Example: movingProp at now+12 minutes and
                // timeStopAt at now+30 gives 12.
                minsAgoOrIn = if (movingProp > 0 && (movingProp < movingExpect || movingExpect <= 0)) {
                    (movingProp - now) / 1000 / 60
                } else {
                    (movingExpect - now) / 1000 / 60
                }
                Timber.d("nextWhence " + minsAgoOrIn)
                Timber.d("movingProp " + movingProp)
                Timber.d("movingExpect " + movingExpect)
                Timber.d("theChosenMovements " + chosenMovements)

                if (chosenMovements.isNotEmpty()) {

                    // Non-emptiness was checked just above, so the earliest chosen movement always
                    // exists here.
                    val lowest = chosenMovements.minByOrNull { it.start }!!

                    val whereActually = lowest.url
                    val derTrueWhenceActually = lowest.start
                    val msUntilJolt = derTrueWhenceActually - now
                    val lastBit = msUntilJolt / 60 / 1000
                    Timber.d("derTrueWhenceMins " + lastBit)

                    val movementProgUrl = playlistManager.stringData.epgurlHashMap?.get(whereActually)
                    // Programme that will be on the target channel at the jolt time; without one
                    // the method returns before updating the display.
                    val quickDirtyWaypointProgramme = playlistManager.currentViaNowReturnedEpgItem(
                        derTrueWhenceActually,
                        movementProgUrl,
                        false
                    )

                    if (quickDirtyWaypointProgramme == null) {
                        Timber.e("quickDirtyWaypointProgramme null")
                        return
                    }

                    val reminderEpgCurrentProgramme =
                        playlistManager.currentViaNowReturnedEpgItem(progStart, infobarUrl, false)

                    // Within 15 minutes, seconds are appended with two digits. Example: 754,000 ms
                    // gives "12m34" and 605,000 ms gives "10m05". Long division truncates toward
                    // zero, so a jolt less than a minute overdue still reads 0 minutes instead of
                    // "Right Now!".
                    var reminderTimeToNextAsATimer = lastBit.toString() + "m"
                    if (lastBit <= 15) {
                        val lastSecs = ((msUntilJolt / 1000).mod(60L)).toInt()
                        reminderTimeToNextAsATimer =
                            lastBit.toString() + "m" + (if (lastSecs < 10) "0" + lastSecs.toString() else lastSecs.toString())
                    }

                    val reminderEpgCurrentProgramStartTime = reminderEpgCurrentProgramme?.stop ?: -1L

                    // If slot 0's programme at the start-map time ends before the jolt, the bar
                    // tells the user to stay and shows that programme as next. Otherwise it names
                    // the target channel, its programme at the jolt time and the countdown.
                    if (reminderEpgCurrentProgramStartTime > 0 && reminderEpgCurrentProgramStartTime < derTrueWhenceActually) {
                        nextProgrammeTitle = reminderEpgCurrentProgramme?.programmeName ?: ""
                        nextFinalString = "Stay for " + lastBit + "m then to " +
                                (playlistManager.stringData.channelNameHashMap?.get(whereActually) ?: "")
                    } else {
                        nextProgrammeUrl = quickDirtyWaypointProgramme.url
                        nextProgrammeTitle = quickDirtyWaypointProgramme.programmeName ?: ""
                        val joltChannelTitle = playlistManager.stringData.channelNameHashMap?.get(whereActually) ?: ""

                        nextFinalString = "Jolt to " + joltChannelTitle + " " +
                                (if (lastBit >= 0) "in " + reminderTimeToNextAsATimer
                                else "Right Now!")
                    }

                    // While a chosen movement is pending, menu options are refreshed at most once
                    // per 240 seconds.
                    if ((now - lastBumpTime) / 1000 > 240) {
                        movementListener.refreshMovementOptions()
                        lastBumpTime = now
                    }

                    // Whenever a chosen movement exists, the minute value passed to the display is
                    // fixed at 2, whatever the countdown says.
                    minsAgoOrIn = 2
                }
            }


            // Field order is what updatePrimaryChannelDisplay receives: slot 0 channel, its
            // programme, next title, next label, next url, slot 1 channel and programme, the
            // active slot's programme url, then slot 2 channel and programme.
            val nowPlayingStepping = arrayOf(
                reminderTitle,
                programmeTitle,
                nextProgrammeTitle,
                nextFinalString,
                nextProgrammeUrl,
                ahead1ChannelTitle,
                ahead1ProgrammeTitle,
                infobarUrlIsIdString,
                ahead2ChannelTitle,
                ahead2ProgrammeTitle
            )

            movementListener.activity.updatePrimaryChannelDisplay(
                nowPlayingStepping,
                minsAgoOrIn.toInt()
            )
            movementListener.activity.updateSleepTimer()
        } else {
            val reminderTitle = playlistManager.stringData.channelNameHashMap?.get(
                PlayerActivity.channelUris[0]?.toString()
            ) ?: ""
            if (reminderTitle != "") {
                val ahead1ChannelTitle = playlistManager.stringData.channelNameHashMap?.get(
                    PlayerActivity.channelUris[1]?.toString()
                ) ?: ""
                val ahead2ChannelTitle = playlistManager.stringData.channelNameHashMap?.get(
                    PlayerActivity.channelUris[2]?.toString()
                ) ?: ""
                // Same ten-field layout, with the guide fields left empty and a minute value of 0.
                val nowPlayingStepping = arrayOf(
                    reminderTitle,
                    programmeTitle,
                    "",
                    "",
                    "",
                    ahead1ChannelTitle,
                    "",
                    "",
                    ahead2ChannelTitle,
                    ""
                )

                movementListener.activity.updatePrimaryChannelDisplay(
                    nowPlayingStepping,
                    0
                )
                movementListener.activity.updateSleepTimer()
            }
        }
    }

    /**
     * builds the move next cards for the second (or third) channel and
     * pushes them as a new movement onto the simple movement stack
     */
    fun buildMoveNextCards(forSecondaryThirdFlag: Boolean) {
        // Works on slot 1 (B) or, with the flag, slot 2 (C), against the programme on slot 0 (A).
        // It builds up to three cards: the programme now on B and the two after it. Each card
        // becomes one or more menu rows with a minute timer. The B pass also adds Suggested rows
        // from currentWaypoint, and all rows are pushed as one Movement onto simpleMovementStack.
        Timber.d("gatherFormattedStringsFromUserSelectedChansNextList, simpleMovementStack.size ${simpleMovementStack.size}")
        val currentUri = PlayerActivity.channelUris[0]?.toString() ?: ""
        var secondUri = PlayerActivity.channelUris[1]?.toString() ?: ""
        val thirdUri = PlayerActivity.channelUris[2]?.toString() ?: ""
        Timber.d("currUri ${currentUri}")
        Timber.d("preoverride secondUri ${secondUri}")
        Timber.d("preoverridethirdUri ${thirdUri}")

        if (forSecondaryThirdFlag) {
            if (thirdUri.isEmpty()) {
                Timber.e("nothing to check, empty thrid uri")
                return
            }
            // From here on secondUri names the C channel, and every row label ends in "C" instead
            // of "B".
            secondUri = thirdUri
        }

        val currentProgramName = playlistManager.stringData.epgprogrammeNameHashMap?.get(currentUri) ?: ""
        Timber.d("postoverride secondUri ${secondUri}")
        Timber.d("postoverride thirdUri ${thirdUri}")
        Timber.d("currentProgTitle ${currentProgramName}")
        val currentChid = mutableListOf(playlistManager.stringData.programmeKeyHashMap?.get(currentUri) ?: "")
        val currentProgrammeStartMs = playlistManager.stringData.epgstartHashMap?.get(currentUri)

        val tempStackSoManualMoveNextProgramsCanBeInjected = mutableListOf<Waypoint>()

        val xProgItemReturnedFromEpg: MutableList<WaypointProgramme> = mutableListOf()
        val testSecondProgrammeCurrent =
            playlistManager.stringData.epgprogrammeNameHashMap?.get(secondUri)

        if (testSecondProgrammeCurrent == null) {
            Timber.e("couldn't testing the now: null title")
        }
        Timber.d("testing the now: $testSecondProgrammeCurrent, secondUri $secondUri for suitability in adding to temp card")


        var alreadyHave = false

        // Check if testSecondProgrammeCurrent contains currentProgramName

        if (testSecondProgrammeCurrent != null && testSecondProgrammeCurrent.lowercase(Locale.ROOT).contains(
                currentProgramName.lowercase(Locale.ROOT))
        ) {
            alreadyHave = true
        }
        if (alreadyHave) {
            Timber.d("${testSecondProgrammeCurrent} is same as current, won't add to move nextable")
        }
        val newCard = Waypoint()

        val intDiffToCurrentStart =
            playlistManager.stringData.epgsecondsdiffHashMap?.get(secondUri) ?: -1
        val xProgSecondCurrentProgStartTimeMs =
            playlistManager.stringData.epgstartHashMap?.get(secondUri) ?: -1L
        val intXProgrammeThroughDurationInMinsPartValue =
            playlistManager.stringData.epgthroughHashMap?.get(secondUri) ?: -1
        // Same back-step as in buildWaypointForUrl, used as the start of B's current programme.
        // The start-map time itself becomes that entry's stop, and the diff and through counts
        // fill the last two fields.
        val secondsDiffToPutProgStartTimeWholeMinsStartTime =
            xProgSecondCurrentProgStartTimeMs - (intDiffToCurrentStart * 60 * 1000) - (intXProgrammeThroughDurationInMinsPartValue * 60 * 1000)

        val newTrack = WaypointProgramme(
            playlistManager.stringData.programmeKeyHashMap?.get(secondUri),
            secondUri,
            testSecondProgrammeCurrent,
            secondsDiffToPutProgStartTimeWholeMinsStartTime,
            xProgSecondCurrentProgStartTimeMs,
            intDiffToCurrentStart,
            playlistManager.stringData.epgthroughHashMap?.get(secondUri)
        )
        // B's current programme is kept only with a positive start. Without it the temp stack
        // stays empty and no following programmes are looked up, so this pass can add only
        // Suggested rows.
        if (secondsDiffToPutProgStartTimeWholeMinsStartTime > 0) {
            newCard.programmes.add(newTrack)
            val whenceNewTrackStartingMins =
                ((System.currentTimeMillis() - secondsDiffToPutProgStartTimeWholeMinsStartTime) / 1000 / 60).toInt()
            Timber.d("got a programme from now on secondary to add to a next card: ${newTrack.programmeName} he starts at ${newTrack.start} or $whenceNewTrackStartingMins" + "m ago ")
            Timber.d("newCard.tracks size: " + newCard.programmes.size)
            tempStackSoManualMoveNextProgramsCanBeInjected.add(newCard)
        }
        val nexterEpgTestingProgrammeKey =
            playlistManager.stringData.programmeKeyHashMap?.get(secondUri)
        if (tempStackSoManualMoveNextProgramsCanBeInjected.size > 0) {
            // The lookup for the programme after B's current one starts at that entry's stop; the
            // same list xProgItemReturnedFromEpg is passed to both lookups.
            val indexTwo = tempStackSoManualMoveNextProgramsCanBeInjected[0].programmes[0].stop
            val nexterProgMaybeDuplicatedFastie = playlistManager.nexterEpgItem(
                xProgItemReturnedFromEpg,
                indexTwo,
                nexterEpgTestingProgrammeKey,
                true
            )
            if (nexterProgMaybeDuplicatedFastie != null) {
                val newCardNexter1 = Waypoint()
                newCardNexter1.programmes.add(nexterProgMaybeDuplicatedFastie)

                Timber.d("got a quick programme (on A) to add to a move next card: " + nexterProgMaybeDuplicatedFastie.programmeName + " he starts at " + nexterProgMaybeDuplicatedFastie.start)
                Timber.d("newCard.tracks size: " + newCardNexter1.programmes.size)
                tempStackSoManualMoveNextProgramsCanBeInjected.add(newCardNexter1)

                val nexter2ProgMaybeDuplicatedFastie = playlistManager.nexterEpgItem(
                    xProgItemReturnedFromEpg,
                    nexterProgMaybeDuplicatedFastie.stop,
                    nexterEpgTestingProgrammeKey,
                    true
                )

                if (nexter2ProgMaybeDuplicatedFastie != null) {
                    val newCardNexter2 = Waypoint()
                    newCardNexter2.programmes.add(nexter2ProgMaybeDuplicatedFastie)
                    tempStackSoManualMoveNextProgramsCanBeInjected.add(newCardNexter2)
                    Timber.d("got another quick programme to add to a move next card: " + nexter2ProgMaybeDuplicatedFastie.programmeName + " he starts at " + nexter2ProgMaybeDuplicatedFastie.start)
                }
            }
        }

        // Five parallel lists with one element per menu row: label, programme name, programme url,
        // minutes until the row's time, and id. Every branch below adds to all five together,
        // because the zipping loop at the end reads them by the same index.
        val formattedStringsFromActiveUserSelectionCards = mutableListOf<String>()
        val formattedEntriesFromActiveUserSelectionCards = mutableListOf<String?>()
        val formattedMovementsFromActiveUserSelectionCards = mutableListOf<String?>()
        val formattedTimersFromActiveUserSelectionCards = mutableListOf<Float>()
        val formattedStartsFromActiveUserSelectionCards = mutableListOf<String>()

        Timber.d("there are ${tempStackSoManualMoveNextProgramsCanBeInjected.size} cards in the manual move next card temp stack")
        val finishOfCurrentProgrammeOnPrimaryMinutePartValue =
            playlistManager.stringData.epgsecondsdiffHashMap?.get(currentUri) ?: -1
        val finishOfCurrentProgrammeOnPrimaryMs = playlistManager.stringData.epgstartHashMap?.get(
            currentUri
        ) ?: -1L
        val finishOfCurrentProgrammeOnPrimaryDurationPartValueMin =
            playlistManager.stringData.epgthroughHashMap?.get(currentUri) ?: -1
        // A's length in minutes as the two counts add up. It is used only for the "A overruns" row
        // below, which needs more than 50.
        val finishOfCurrentProgrammeOnPrimaryTotalMins =
            finishOfCurrentProgrammeOnPrimaryDurationPartValueMin + finishOfCurrentProgrammeOnPrimaryMinutePartValue
        // A's finish is slot 0's start-map value, read the same way as B's stop above. It is -1
        // when unknown, which fails every branch that requires it to be positive.
        val finishOfCurrentProgrammeOnPrimaryMsClean =
            playlistManager.stringData.epgstartHashMap?.get(currentUri) ?: -1L

        val finishOfCurrentProgrammeOnPrimaryMsSeconds =
            finishOfCurrentProgrammeOnPrimaryMsClean - System.currentTimeMillis()
        val finishOfCurrentProgrammeOnPrimarySeconds = finishOfCurrentProgrammeOnPrimaryMsSeconds / 1000
        val finishOfCurrentProgrammeOnPrimaryInMins = (finishOfCurrentProgrammeOnPrimarySeconds / 60).toInt()

        Timber.d("finishOfCurrentProgrammeOnPrimary $finishOfCurrentProgrammeOnPrimaryMsClean which is in $finishOfCurrentProgrammeOnPrimaryInMins minutes")

        // The card index picks the branch: B now (0), B next (1) and the one after (2). Branches
        // are tested in order and the first match wins, so idx 2 always takes the first, plain
        // row.
        for ((idx, item) in tempStackSoManualMoveNextProgramsCanBeInjected.withIndex()) {

            Timber.d("idx $idx")
            for (track in item.programmes) {

                if (track.programmeName != null && track.start != null) {

                    val nowMs = System.currentTimeMillis()

                    val milliSecondsDiffToPutProgStartTimeWholeMinsStartTime = nowMs

                    // Minutes until the track starts, negative for one already on air;
                    // whenceProgStartingMins is its negation. Example: a start 12.5 minutes ago
                    // gives -12 and 12, because division truncates toward zero.
                    val minsUntilActualStartB =
                        ((track.start!! - milliSecondsDiffToPutProgStartTimeWholeMinsStartTime) / 1000 / 60).toInt()

                    val whenceProgStartingMins =
                        ((milliSecondsDiffToPutProgStartTimeWholeMinsStartTime - track.start!!) / 1000 / 60).toInt()

                    Timber.d("track.start ${track.start!!}")
                    Timber.d("minsUntilActualStartB $minsUntilActualStartB")
                    if (idx == 0)
                        Timber.d("minsUntilActualStartBIfBefore $whenceProgStartingMins")


                    // Minutes until A finishes, compared against each track's start minutes.
                    val minsUntilActualOverForA =
                        ((finishOfCurrentProgrammeOnPrimaryMsClean - milliSecondsDiffToPutProgStartTimeWholeMinsStartTime) / 1000 / 60).toInt()

                    Timber.d("minsUntilActualOverForA $minsUntilActualOverForA")
                    if (idx == 2) {
                        formattedStringsFromActiveUserSelectionCards.add(
                            minsUntilActualStartB.toString() + "m " + track.programmeName + " | " + (if (!forSecondaryThirdFlag) "B" else "C")
                        )
                        formattedEntriesFromActiveUserSelectionCards.add(track.programmeName)
                        formattedMovementsFromActiveUserSelectionCards.add(track.url)
                        formattedTimersFromActiveUserSelectionCards.add(minsUntilActualStartB.toFloat())
                        formattedStartsFromActiveUserSelectionCards.add(track.programmeId!!)

                    } else if (idx == 1 && track.start!! > 0 && track.start!! >= finishOfCurrentProgrammeOnPrimaryMsClean && minsUntilActualStartB >= minsUntilActualOverForA) {

                        // B's next programme starts at or after A's finish, so it gets a full row
                        // at its start. When A runs longer than 50 minutes and B's programme is
                        // longer than 5, a second row five minutes later offers the rest. Example:
                        // B next in 30 minutes, lasting 60, gives rows at 30 "full*" and 35 "last
                        // 55m" with suffix _1.
                        Timber.d("B (next) starts after current programme A finishes, they are getting full")
                        formattedStringsFromActiveUserSelectionCards.add(
                            minsUntilActualStartB.toString() + "m " + track.programmeName + " (full*) | "
                                    + (if (!forSecondaryThirdFlag) "B" else "C")
                        )
                        formattedEntriesFromActiveUserSelectionCards.add(track.programmeName)
                        formattedMovementsFromActiveUserSelectionCards.add(track.url)
                        formattedTimersFromActiveUserSelectionCards.add(minsUntilActualStartB.toFloat())
                        formattedStartsFromActiveUserSelectionCards.add(track.programmeId!!)

                        if (finishOfCurrentProgrammeOnPrimaryTotalMins > 50) {
                            val lastMinutes =
                                (((track.stop!! - track.start!!) / 1000) / 60).toInt()
                            if (lastMinutes > 5) {
                                val minutesAhead = 5
                                val minutesToLeave = (lastMinutes - minutesAhead)
                                val minsUntilShiftedStartB = minsUntilActualStartB + minutesAhead

                                formattedStringsFromActiveUserSelectionCards.add(
                                    minsUntilShiftedStartB.toString() + "m " + track.programmeName + " (last " + minutesToLeave + "m) | A overruns, " + (if (!forSecondaryThirdFlag) "B" else "C")
                                )

                                formattedEntriesFromActiveUserSelectionCards.add(track.programmeName)
                                formattedMovementsFromActiveUserSelectionCards.add(track.url)
                                formattedTimersFromActiveUserSelectionCards.add(minsUntilShiftedStartB.toFloat())
                                formattedStartsFromActiveUserSelectionCards.add(track.programmeId!! + "_1")

                            }
                        }
                    } else if (idx == 0 && track.start!! > 0 && track.start!! >= finishOfCurrentProgrammeOnPrimaryMsClean && minsUntilActualStartB >= minsUntilActualOverForA) {
                        // B's current entry starting at or after A's finish: the timer is
                        // whenceProgStartingMins, negative for a start still ahead, and the label
                        // gives the minutes left until its stop.
                        Timber.d("B (now) starts after current programme A finishes, notify they are only getting the last of B")

                        val minsTheyGetLeftInBDurationAfterAPrefix =
                            ((track.stop!! - nowMs) / 1000 / 60).toInt()

                        formattedStringsFromActiveUserSelectionCards.add(
                            whenceProgStartingMins.toString() + "m " + track.programmeName + " (last " + minsTheyGetLeftInBDurationAfterAPrefix + "m ^) | "
                                    + (if (!forSecondaryThirdFlag) "B" else "C")
                        )

                        formattedEntriesFromActiveUserSelectionCards.add(track.programmeName)
                        formattedMovementsFromActiveUserSelectionCards.add(track.url)
                        formattedTimersFromActiveUserSelectionCards.add(whenceProgStartingMins.toFloat())
                        formattedStartsFromActiveUserSelectionCards.add(track.programmeId!!)


                    } else if (idx == 0 && finishOfCurrentProgrammeOnPrimaryMsClean > 0 && track.start!! > 0 && track.start!! < finishOfCurrentProgrammeOnPrimaryMsClean) {


                        // B now began before A finishes. If it also stops before A finishes, one
                        // row with timer 0 is added and the loop moves to the next track; that
                        // zero is what the idx 1 straggler branch counts.
                        if (track.stop != null && track.stop!! < finishOfCurrentProgrammeOnPrimaryMsClean) {
                            Timber.d("B (now) starts before current programme A finishes, but stops before A finishes, so we ignore for somewhere to move later")
                            val minsUntilBReachesItsEnd =
                                ((track.stop!! - nowMs) / 1000 / 60).toInt()

                            formattedStringsFromActiveUserSelectionCards.add(
                                minsUntilActualStartB.toString() + "m " + track.programmeName + " (last " + minsUntilBReachesItsEnd + "m _) | "
                                        + (if (!forSecondaryThirdFlag) "B" else "C")
                            )
                            formattedEntriesFromActiveUserSelectionCards.add(track.programmeName)
                            formattedMovementsFromActiveUserSelectionCards.add(track.url)
                            formattedTimersFromActiveUserSelectionCards.add(0F)
                            formattedStartsFromActiveUserSelectionCards.add(track.programmeId!!)
                            continue
                        }

                        if (track.stop != null) {

                            // B now runs to or past A's finish. It gets one row at its start
                            // minutes and, when it outlasts A by a whole minute or more, a second
                            // row at A's finish with suffix _2. Example: B stops 40 minutes after
                            // A, which finishes in 15: the second row sits at 15 with "last 40m
                            // .".
                            Timber.d("B (now) starts before current programme A finishes, give user option to go to B if bored")
                            val minutesLeftOfCurrent =
                                ((track.stop!! - nowMs) / 1000 / 60).toInt()
                            formattedStringsFromActiveUserSelectionCards.add(
                                minsUntilActualStartB.toString() + "m " + track.programmeName + " (last " + minutesLeftOfCurrent + "m !) | "
                                        + (if (!forSecondaryThirdFlag) "B" else "C")
                            )

                            formattedEntriesFromActiveUserSelectionCards.add(track.programmeName)
                            formattedMovementsFromActiveUserSelectionCards.add(track.url)
                            formattedTimersFromActiveUserSelectionCards.add(minsUntilActualStartB.toFloat())
                            formattedStartsFromActiveUserSelectionCards.add(track.programmeId!!)

                            if (finishOfCurrentProgrammeOnPrimaryMsClean < track.stop!!) {
                                val lastMinutes =
                                    (((track.stop!! - finishOfCurrentProgrammeOnPrimaryMsClean) / 1000) / 60).toInt()
                                // Less than a whole minute past A truncates to 0, and no second
                                // row is made.
                                if (lastMinutes == 0) {
                                    Timber.d("lastMinutes is 0, the next program should show up nicer, no point putting it in")
                                } else {
                                    Timber.d("B (now) is long boy, it goes over current A so give option to switch then")

                                    val minsUntilActualStartBsubstituteUsefulForAfferStuffLikeOverRider =
                                        minsUntilActualOverForA
                                    formattedStringsFromActiveUserSelectionCards.add(
                                        minsUntilActualStartBsubstituteUsefulForAfferStuffLikeOverRider.toString() + "m " + track.programmeName + " (last " + lastMinutes + "m .) | "
                                                + (if (!forSecondaryThirdFlag) "B" else "C")
                                    )

                                    formattedEntriesFromActiveUserSelectionCards.add(track.programmeName)
                                    formattedMovementsFromActiveUserSelectionCards.add(track.url)
                                    formattedTimersFromActiveUserSelectionCards.add(minsUntilActualStartBsubstituteUsefulForAfferStuffLikeOverRider.toFloat())
                                    formattedStartsFromActiveUserSelectionCards.add(track.programmeId!! + "_2")


                                }
                            }
                        } else
                            Timber.e("failed to do anything with a perfectly good program " + track.programmeName)

                    } else if ((1 <= idx && idx < 3) && finishOfCurrentProgrammeOnPrimaryMsClean > 0 && track.start!! > nowMs && track.start!! <= finishOfCurrentProgrammeOnPrimaryMsClean) {

                        // B's next programme starts after now and no later than A's finish: a full
                        // row at its start and, if it runs past A, a second row at A's finish with
                        // suffix _3. The range check admits only idx 1 in practice, since idx 2
                        // was taken by the first branch.
                        Timber.d("B (next) starts before current programme A finishes, give user option to go to B if bored")
                        formattedStringsFromActiveUserSelectionCards.add(
                            minsUntilActualStartB.toString() + "m " + track.programmeName + " (full) | "
                                    + (if (!forSecondaryThirdFlag) "B" else "C")
                        )

                        formattedEntriesFromActiveUserSelectionCards.add(track.programmeName)
                        formattedMovementsFromActiveUserSelectionCards.add(track.url)
                        formattedTimersFromActiveUserSelectionCards.add(minsUntilActualStartB.toFloat())
                        formattedStartsFromActiveUserSelectionCards.add(track.programmeId!!)


                        if (track.stop != null && track.stop!! > finishOfCurrentProgrammeOnPrimaryMsClean) {

                            Timber.d("B (next) starts before current programme A finishes and goes over A, give user another option to go to B later if entertained more by A")
                            val lastMinutes =
                                (((track.stop!! - finishOfCurrentProgrammeOnPrimaryMsClean) / 1000) / 60).toInt()
                            val minsUntilActualStartBsubstituteUsefulForAfferStuffLikeOverRider =
                                minsUntilActualOverForA
                            formattedStringsFromActiveUserSelectionCards.add(
                                minsUntilActualStartBsubstituteUsefulForAfferStuffLikeOverRider.toString() + "m " + track.programmeName + " (last " + lastMinutes + "m) | "
                                        + (if (!forSecondaryThirdFlag) "B" else "C")
                            )

                            formattedEntriesFromActiveUserSelectionCards.add(track.programmeName)
                            formattedMovementsFromActiveUserSelectionCards.add(track.url)
                            formattedTimersFromActiveUserSelectionCards.add(minsUntilActualStartBsubstituteUsefulForAfferStuffLikeOverRider.toFloat())
                            formattedStartsFromActiveUserSelectionCards.add(track.programmeId!! + "_3")

                        }

                    } else if (idx == 1 && finishOfCurrentProgrammeOnPrimaryMsClean > 0 && track.start!! > 0 && track.start!! < finishOfCurrentProgrammeOnPrimaryMsClean) {

                        // Reached for idx 1 when its start is already past, since starts after now
                        // were taken above, and before A's finish.
                        Timber.d("stragglerific")

                        // Check how many elements are equal to 0.00F and save the count
                        val countEquals0 = formattedTimersFromActiveUserSelectionCards.count {
                            it == 0F
                        }

                        val newCount = countEquals0

                        // The short zero-timer row is used only when exactly one zero-timer row
                        // already exists; otherwise the track gets the full handling below, with
                        // suffix _4 for the part past A.
                        if (newCount == 1 && track.stop != null && track.stop!! < finishOfCurrentProgrammeOnPrimaryMsClean) {
                            Timber.d("B (now) starts before current programme A finishes, but stops before A finishes, so we ignore for somewhere to move later")
                            val minutesLeftOfCurrent =
                                ((track.stop!! - milliSecondsDiffToPutProgStartTimeWholeMinsStartTime) / 1000 / 60).toInt()
                            formattedStringsFromActiveUserSelectionCards.add(
                                minsUntilActualStartB.toString() + "m " + track.programmeName + " (last " + minutesLeftOfCurrent + "m =) | "
                                        + (if (!forSecondaryThirdFlag) "B" else "C")
                            )

                            formattedEntriesFromActiveUserSelectionCards.add(track.programmeName)
                            formattedMovementsFromActiveUserSelectionCards.add(track.url)
                            formattedTimersFromActiveUserSelectionCards.add(0F)
                            formattedStartsFromActiveUserSelectionCards.add(track.programmeId!!)
                            continue
                        }

                        if (track.stop != null) {

                            Timber.d("B (now) starts before current programme A finishes, give user option to go to B if bored")
                            val minutesLeftOfCurrent =
                                ((track.stop!! - milliSecondsDiffToPutProgStartTimeWholeMinsStartTime) / 1000 / 60).toInt()
                            formattedStringsFromActiveUserSelectionCards.add(
                                minsUntilActualStartB.toString() + "m " + track.programmeName + " (last " + minutesLeftOfCurrent + "m !!) | "
                                        + (if (!forSecondaryThirdFlag) "B" else "C")
                            )

                            formattedEntriesFromActiveUserSelectionCards.add(track.programmeName)
                            formattedMovementsFromActiveUserSelectionCards.add(track.url)
                            formattedTimersFromActiveUserSelectionCards.add(minsUntilActualStartB.toFloat())
                            formattedStartsFromActiveUserSelectionCards.add(track.programmeId!!)

                            if (finishOfCurrentProgrammeOnPrimaryMsClean < track.stop!!) {
                                val lastMinutes =
                                    (((track.stop!! - finishOfCurrentProgrammeOnPrimaryMsClean) / 1000) / 60).toInt()
                                if (lastMinutes == 0) {
                                    Timber.d("lastMinutes is 0, the next program should show up nicer, no point putting it in")
                                } else {
                                    Timber.d("B (now) is long boy, it goes over current A so give option to switch then")

                                    val minsUntilActualStartBsubstituteUsefulForAfferStuffLikeOverRider =
                                        minsUntilActualOverForA
                                    formattedStringsFromActiveUserSelectionCards.add(
                                        minsUntilActualStartBsubstituteUsefulForAfferStuffLikeOverRider.toString() + "m " + track.programmeName + " (last " + lastMinutes + "m ..) | "
                                                + (if (!forSecondaryThirdFlag) "B" else "C")
                                    )

                                    formattedEntriesFromActiveUserSelectionCards.add(track.programmeName)
                                    formattedMovementsFromActiveUserSelectionCards.add(track.url)
                                    formattedTimersFromActiveUserSelectionCards.add(minsUntilActualStartBsubstituteUsefulForAfferStuffLikeOverRider.toFloat())
                                    formattedStartsFromActiveUserSelectionCards.add(track.programmeId!! + "_4")

                                }
                            }
                        }

                    } else if (track.start!! > finishOfCurrentProgrammeOnPrimaryMsClean) {

                        // Only tracks starting after A's finish that no earlier branch took reach
                        // here, giving one row at the track's start with suffix _0.
                        Timber.d("B starts after current programme A finishes, needs to use A next as filler")

                        val minuteDiffOfIntendedStartForBMinusWhenAFinishesNgdProperlyKEepthisCalcNeatTbh =
                            (finishOfCurrentProgrammeOnPrimaryMsClean / 1000 / 60).toInt()
                        val minsFillingInFunniesUntilActualStartB =
                            minsUntilActualStartB - minuteDiffOfIntendedStartForBMinusWhenAFinishesNgdProperlyKEepthisCalcNeatTbh

                        formattedStringsFromActiveUserSelectionCards.add(
                            minsUntilActualStartB.toString() + "m " + track.programmeName + " (" + minsFillingInFunniesUntilActualStartB + "m pre-filler on A then full) | " + (if (!forSecondaryThirdFlag) "B" else "C")
                        )
                        formattedEntriesFromActiveUserSelectionCards.add(track.programmeName)
                        formattedMovementsFromActiveUserSelectionCards.add(track.url)
                        formattedTimersFromActiveUserSelectionCards.add(minsUntilActualStartB.toFloat())
                        formattedStartsFromActiveUserSelectionCards.add(track.programmeId!! + "_0")
                    }
                }
            }
        }//end tempStackSoManualMoveNextProgramsCanBeInjected loop

        var suggestUri = secondUri

        // Clear the entries array
        if (!forSecondaryThirdFlag) {
            movementEntries.clear()
            // Timers summing above 500 minutes trigger a notice showing the device time, at level
            // 4. Example: three rows at 200 minutes each sum to 600.
            if (formattedTimersFromActiveUserSelectionCards.sum() > 500.0) {
                movementListener.showNotice("IS SYSTEM TIME CORRECT OR EPG URL? \n" + Date(System.currentTimeMillis()).toString())
                movementListener.setNoticeLevel(4)
            }

            // Suggestions need at least two programmes on the waypoint card, and programmes
            // already on slot 1 or 2 are passed over.
            if ((currentWaypoint?.programmes?.size ?: 0) > 1) {
                var anythingToSuggest = false
                var lastUrlIteration = ""

                for (secondItem in currentWaypoint?.programmes!!) {
                    Timber.d("secondItem.Url " + secondItem.url)
                    // only suggest programmes that are not on the second or third channel already
                    if (PlayerActivity.channelUris[1]?.toString() != secondItem.url && PlayerActivity.channelUris[2]?.toString() != secondItem.url) {
                        val now = System.currentTimeMillis()
                        // A null start gives -1 ms, and like a programme already on air it
                        // produces no Suggested row.
                        val msUntilSuggestion = secondItem.start?.let { it - now } ?: -1L
                        val whenceOfTimerForSuggestion = (msUntilSuggestion / 1000 / 60).toInt()


                        val indexOfSuggestInAdditionStackIfAlreadyExists =
                            formattedEntriesFromActiveUserSelectionCards.indexOf(secondItem.programmeName)

                        if (indexOfSuggestInAdditionStackIfAlreadyExists >= 0 && formattedTimersFromActiveUserSelectionCards[indexOfSuggestInAdditionStackIfAlreadyExists].toInt() == whenceOfTimerForSuggestion) {
                            Timber.d("clash of suggest programmes with prior")
                        }

                        simpleMovementStack.any { item ->
                            item.entries.isNotEmpty() &&
                                    item.entries.firstOrNull()?.programmeName.equals(secondItem.programmeName)
                        }

                        var isPiorTimeStartSameAsSuggestStart = false
                        Timber.d("secondItem.start ${secondItem.start}")
                        Timber.d("simpleMovementStack.size ${simpleMovementStack.size}")
                        // A programme counts as already offered when an earlier movement holds an
                        // entry with the same name whose start equals this one or falls within one
                        // minute of it. Example: a suggestion in 20 minutes against an earlier
                        // entry in 21 minutes is a clash, so no row.
                        simpleMovementStack.forEach { itemA ->
                            itemA.entries.forEach { moveEntry ->
                                Timber.d("moveEntry.ProgrammeName ${moveEntry.programmeName} vs ${secondItem.programmeName}")
                                if (moveEntry.programmeName != null && moveEntry.programmeName == secondItem.programmeName) {
                                    val startsInMins = ((moveEntry.start - now) / 1000 / 60).toInt()
                                    Timber.d("${moveEntry.programmeName} moveEntry.start ${moveEntry.start} ${whenceOfTimerForSuggestion} VS ${startsInMins}")
                                    if (moveEntry.start == secondItem.start || (startsInMins <= (whenceOfTimerForSuggestion + 1) && (whenceOfTimerForSuggestion - 1) <= startsInMins)
                                    ) {
                                        Timber.d("clash of progs detected between suggest and prior" + whenceOfTimerForSuggestion)
                                        isPiorTimeStartSameAsSuggestStart = true
                                    }
                                }
                            }
                        }

                        Timber.d("isPiorTimeStartSameAsSuggestStart $isPiorTimeStartSameAsSuggestStart")

                        val suggestedlist = simpleMovementStack.firstOrNull()
                        val suggestedentries =
                            suggestedlist?.entries?.firstOrNull()
                        if ((secondItem.start ?: -1L) == (suggestedentries?.start ?: -2L)) {
                            Timber.d("true clash of suggest programmes with prior by starttimes")
                        }

                        // Each accepted suggestion becomes a row with suffix _9999 and sets
                        // suggestUri to its url. The zipping loop gives that uri to every _9999
                        // row, so with several suggestions all of them carry the last one's uri.
                        if (msUntilSuggestion >= 0 && !isPiorTimeStartSameAsSuggestStart) {

                            formattedStringsFromActiveUserSelectionCards.add(
                                whenceOfTimerForSuggestion.toString() + "m " + secondItem.programmeName + " (Suggested) | X"
                            )
                            formattedEntriesFromActiveUserSelectionCards.add(secondItem.programmeName ?: "")
                            formattedMovementsFromActiveUserSelectionCards.add(secondItem.url)

                            formattedTimersFromActiveUserSelectionCards.add(whenceOfTimerForSuggestion.toFloat())
                            formattedStartsFromActiveUserSelectionCards.add(secondItem.programmeId!! + "_9999")
                            suggestUri = secondItem.url ?: ""
                            anythingToSuggest = true

                        } else {
                            Timber.d("nothing to show for this suggest round, if this happens twice we should rebuild.")
                        }
                        lastUrlIteration = secondItem.url ?: ""
                    }

                }
                // When this pass offered nothing, the card is rebuilt from the url of the last
                // programme looked at, so the next pass sees fresh programmes.
                if (!anythingToSuggest && lastUrlIteration != "") {

                    Timber.d("nothing left to suggest, lets rebuild the currentWaypointCard  as if the user reselected it")
                    Timber.d("suggestUrl $lastUrlIteration")
                    Timber.d("suggestUri $suggestUri")
                    if (lastUrlIteration != "")
                        buildWaypointForUrl(lastUrlIteration)
                    else if (suggestUri != "")
                        buildWaypointForUrl(suggestUri)

                }
            }
        }

        // All programmes from the temp cards go into the movement's waypoints in card order,
        // whatever rows they produced.
        val zippedMovements = Movement()

        val finalEpgEntriesStackBeforeBeingZippedIntoASimpleMovementStack: MutableList<WaypointProgramme> =
            mutableListOf()
        tempStackSoManualMoveNextProgramsCanBeInjected.filter { it.programmes.isNotEmpty() }.forEach { item ->
            finalEpgEntriesStackBeforeBeingZippedIntoASimpleMovementStack.addAll(item.programmes)
        }

        zippedMovements.waypoints = (
            finalEpgEntriesStackBeforeBeingZippedIntoASimpleMovementStack.toMutableList()
        )

        var indexOfUniqueFormattedTimer = 0

        // Zips the five lists into MovementEntry rows indexed from 0. Each row's start is now plus
        // its timer minutes, so a timer of 12.0 gives now + 720,000 ms.
        for (item in formattedTimersFromActiveUserSelectionCards) {
            val theUri = if (formattedStartsFromActiveUserSelectionCards[indexOfUniqueFormattedTimer].contains(
                    "_9999"
                )
            ) suggestUri else secondUri
            val entry = Movement.MovementEntry(
                indexOfUniqueFormattedTimer,
                formattedStartsFromActiveUserSelectionCards[indexOfUniqueFormattedTimer],
                theUri,
                formattedStringsFromActiveUserSelectionCards[indexOfUniqueFormattedTimer],
                formattedEntriesFromActiveUserSelectionCards[indexOfUniqueFormattedTimer],
                formattedMovementsFromActiveUserSelectionCards[indexOfUniqueFormattedTimer],
                item,
                forSecondaryThirdFlag,
                System.currentTimeMillis() + (item.toLong() * 60 * 1000)
            )

            zippedMovements.entries.add(entry)
            indexOfUniqueFormattedTimer++
        }

        // The menu list is not rebuilt here; intermixHelpfulTimers later combines every stacked
        // movement into it.
        simpleMovementStack.add(zippedMovements)
    }

    /**
     * Returns one flag per row of movementEntries, true where some chosen movement matches that
     * row. A row's time is taken as now plus its whence minutes. Example: a chosen start 10
     * minutes ahead and a row with whence 10 are 0 ms apart.
     */
    fun currentSmartSelections(): Array<Boolean> {
        Timber.d("gatherSmartActiveTimers a.k.a. really shitty aproximation mapping")
        // marks every movement entry that matches one of the chosen movements

        val arrayBools = mutableListOf<Boolean>()
        val myInstancesOfBeCollected = mutableMapOf<Int, Boolean>() //{itemLoc -> itemFound }
        val msNow = System.currentTimeMillis()
        // A ±29 s window around a chosen start, used only when a row's projected time is more than
        // 61 s away from it.
        val offsetOfMs = 29000L
        chosenMovements.forEach { chosenItem ->

            val startMS1 = chosenItem.start - offsetOfMs
            val startMS2 = chosenItem.start + offsetOfMs
            var idxZ = 0
            movementEntries.forEach { entryItem ->
                val distanceToChosenMs = abs(chosenItem.start - ((entryItem.whence * 60000f).toLong() + msNow))
                // Within 61 s the url must match, and the row's programme name must equal the
                // guide's programme at the chosen start minus the distance. Rows with no name
                // whose display holds "m B" match on url alone.
                if (distanceToChosenMs <= 61000f) {
                    Timber.d("found a prog " + entryItem.programmeName + " within 1 minute of chosen")

                    val reminderPID = playlistManager.stringData.epgurlHashMap?.get(
                        chosenItem.url
                    ) ?: ""
                    val reminderTitle = playlistManager.currentViaNowReturnedEpgItem(
                        chosenItem.start - distanceToChosenMs.toLong(),
                        reminderPID,
                        false
                    )
                    if (entryItem.url == chosenItem.url) {
                        if (entryItem.programmeName != reminderTitle?.programmeName) {
                            if (entryItem.programmeName == null && entryItem.programmeDisplay?.contains(
                                    "m B"
                                ) == true
                            ) {
                                Timber.d("they have the same url/starttime/programe, so assuming it is")
                                myInstancesOfBeCollected[idxZ] = true
                            }
                        } else {
                            Timber.d("they have the same url/starttime/programe, so assuming it is")
                            myInstancesOfBeCollected[idxZ] = true

                        }
                    }
                } else {
                    // Here the projected time is more than 61 s from the chosen start, so it
                    // cannot fall inside the ±29 s window; only the row's stored start, together
                    // with the url, can match.
                    val entryWhenceMs = (entryItem.whence * 60000f).toLong() + msNow
                    if ((entryItem.start in startMS1..startMS2 || entryWhenceMs in startMS1..startMS2) && entryItem.url == chosenItem.url) {
                        Timber.d("they have the same url/starttime, legacy assuming it is")
                        myInstancesOfBeCollected[idxZ] = true
                    }
                }
                idxZ += 1
            }
        }
        // Rows that no chosen movement matched get false, so the array length always equals
        // movementEntries.size.
        var entryIndex = 0
        movementEntries.forEach { entryItem ->
            if (myInstancesOfBeCollected[entryIndex] == true)
                arrayBools.add(true)
            else
                arrayBools.add(false)
            entryIndex++
        }

        Timber.d("theChosenMovements $chosenMovements")
        Timber.d("arrayBools smartActiveTimers $arrayBools")

        return arrayBools.toTypedArray()
    }

    /**
     * given an index of a chosen mappable menu item, find out what
     * its transposed in as a url.
     */
    fun movementItemUrl(idx: Int): String {
        // An index at or beyond the end of the list gives the empty string.
        if (movementEntries.size > idx) {
            return movementEntries[idx].url ?: ""
        } else return ""
    }

    /**
     * stacks rows needed of picks for user to select movement
     */
    fun getIdsOfAllRecentsFirst(): Array<String> {

        // Row order: slot 0's guide key, pinned keys, recent keys newest first, then every entry
        // of the video-id map sorted by numeric value.
        val finalRows = mutableListOf<String>()
        val recentCacheFlatHashmapOfProgKeyIds = mutableListOf<String>()


        // Holds slot 0's uri string, whose guide key is placed first.
        val recentProgramNameFromPrimary = PlayerActivity.channelUris[0]?.toString() ?: ""
        val recentProgramKeyFromPrimary =
            playlistManager.stringData.epgurlHashMap?.get(recentProgramNameFromPrimary)
                ?: ""
        if (recentProgramKeyFromPrimary != "") {
            finalRows.add(recentProgramKeyFromPrimary) //always first with the current target, for 1 recency
        }

        pinnedUrls.forEach {
            if (it.value) {
                if (it.key != "" && !finalRows.contains(it.key)) {
                    finalRows.add(it.key)
                }
            }
        }

        // Recent keys newest first; each is also remembered so that it can be listed again in the
        // sorted block.
        recentTimestamps.entries.sortedByDescending { it.value }.forEach {
            if (it.key != "" && !finalRows.contains(it.key)) {
                finalRows.add(it.key)
                recentCacheFlatHashmapOfProgKeyIds += it.key
            }
        }

        // Everything added so far forms the top block; the sorted block starts at this index.
        topSignificanceCount = finalRows.size

        Timber.d("getIdsOfAllRecentsFirst() countOfTopSignificanceOfMenu ${topSignificanceCount}")

        val videoIdHashMap =
            playlistManager.stringData.videoIdHashMap.entries.toList()
        Timber.d("videoIdHashMap size ${videoIdHashMap.size}")
        // Values that fail Int parsing sort after the numeric ones. sortedWith is stable, so their
        // relative order is kept.
        val sortedItems =
            videoIdHashMap.sortedWith { firstEntry, secondEntry ->
                try {
                    nullsLast<Int>().compare(firstEntry.value.toIntOrNull(), secondEntry.value.toIntOrNull())
                } catch (ex: NumberFormatException) {
                    0
                }
            }.associate { it.key to it.value }

        // True when the programme-name map is empty; then the guide check below lets every entry
        // through.
        val hasDvrMap =
            playlistManager.stringData.epgprogrammeNameHashMap.isEmpty()

        sortedItems.forEach {
            // A value is added if it is not listed yet, or if it is pinned, slot 0's key or a
            // recent key, so those appear a second time in the sorted block. Entries with an empty
            // key are skipped.
            if (it.key != "" && (!finalRows.contains(it.value)
                        || pinnedUrls.containsKey(it.value) || recentProgramKeyFromPrimary == it.value || recentCacheFlatHashmapOfProgKeyIds.contains(
                    it.value
                ))
            ) {

                val videoIdNextName = playlistManager.stringData.epgnextprogrammeNameHashMap?.get(it.key) ?: ""
                val videoIdName = playlistManager.stringData.epgprogrammeNameHashMap?.get(it.key) ?: ""

                // An entry needs a current or next programme name, unless the name map is empty.
                if (videoIdNextName != "" || videoIdName != "" || hasDvrMap) {
                    finalRows.add(it.value)
                }
            }
        }


        return finalRows.toTypedArray()
    }


    fun getNextProgrammeTitle(): String {
        // Returns the url of the card's second programme, which is the clipped restart or the next
        // one; empty when the card has fewer than two.
        return if (currentWaypoint?.programmes?.isNotEmpty() == true && currentWaypoint?.programmes?.size!! > 1)
            currentWaypoint?.programmes?.get(1)?.url ?: ""
        else
            ""
    }

    fun remainingJoltTimeMs(): Long {
        val timeNow = System.currentTimeMillis()

        // Milliseconds until the earliest chosen start, negative once it is overdue; -1 when
        // nothing is chosen.
        return if (chosenMovements.isNotEmpty()) {
            val theLowest = chosenMovements.sortedBy { it.start }
            val whenceNextLong = theLowest[0].start - timeNow
            Timber.d("getNextChosenTime in $whenceNextLong")
            whenceNextLong
        } else
            (-1).toLong()

    }


    /**
     * assuming that epg data is fresh, will build a list of the next up items and
     * helpful timers in between them, from the simple movement stack.
     */

    fun intermixHelpfulTimers() {
        Timber.d("intermixHelpfulTimersBetwixMovements, simpleMovementStack ${simpleMovementStack.size}")

        val flattenedEntriesToZipBetween: MutableList<Movement.MovementEntry> =
            mutableListOf()

        // Rows from every stacked movement are merged and sorted by their start times.
        simpleMovementStack.forEach { item ->
            flattenedEntriesToZipBetween.addAll(item.entries)
        }
        val orderedMovesEntriesToZipBetween =
            flattenedEntriesToZipBetween.sortedBy { it.start }

        Timber.d("currentWaypointCard?.tracks?.size ${currentWaypoint?.programmes?.size}")

        // The stack is emptied only when currentWaypoint holds programmes; otherwise its rows stay
        // and are merged again on the next call.
        if ((currentWaypoint?.programmes?.size ?: -1) > 0) {
            simpleMovementStack.clear()
        } else {
            Timber.d("didn't clear the simple movement stack because current waypoint card is empty or close to ${currentWaypoint?.programmes?.size} and this is therefore a priming run")
        }

        val justTimers = arrayListOf<Float>()
        orderedMovesEntriesToZipBetween.forEach {
            justTimers.add(
                it.whence
            )
        }

        val secondUri = PlayerActivity.channelUris[1]?.toString()
        val thirdUri = PlayerActivity.channelUris[2]?.toString()
        Timber.d("secondaryUri ${secondUri}")
        Timber.d("thirdUri ${thirdUri}")

        val secondChannelName =
            playlistManager.stringData.channelNameHashMap?.get(secondUri)
        val thirdChannelName =
            playlistManager.stringData.channelNameHashMap?.get(thirdUri)

        val setBeingSlimmedDown = arrayListOf<Movement.MovementEntry>()

        // Minute marks at which "Nm B" helper rows may be offered on slot 1 ahead of each real
        // row.
        val secondPatternDesignedForJoltSoVariationsPlentiful = arrayListOf(
            0F,
            5F,
            10F,
            15F,
            20F,
            30F,
            45F,
            60F,
            80F,
            100F,
        )

        Timber.d("myFloatArray $justTimers")

        val closeToNow = mutableListOf<Movement.MovementEntry>()
        val secondTierTimerRemovals = mutableListOf<Movement.MovementEntry>()
        val firstTierTimerRemovals = mutableListOf<Movement.MovementEntry>()
        val listSetBeingBuiltUp = mutableListOf<Movement.MovementEntry>()


        var thatmoveInsertionIndex = 0
        orderedMovesEntriesToZipBetween.forEach {

            if (it.whence <= 0) {
                thatmoveInsertionIndex++
                closeToNow += it
            } else if (1 <= it.whence && it.whence <= 40) {
                secondTierTimerRemovals += it
            } else if (40 <= it.whence && it.whence <= 100) {
                firstTierTimerRemovals += it
            } else if (it.whence > 100) {
                listSetBeingBuiltUp += it
            }
        }



        // A row at zero minutes or less drops the last mark, 100.
        if (thatmoveInsertionIndex > 0)
            secondPatternDesignedForJoltSoVariationsPlentiful.removeAt(secondPatternDesignedForJoltSoVariationsPlentiful.size - 1)

        // For each real row in order, marks below its timer and more than 5 minutes before it
        // become helper rows, and then marks up to its timer are removed so later rows do not
        // repeat them. Example: rows at 12 and 50 minutes give 0, 5, 12, 15, 20, 30, 50, because
        // 10 is within 5 of 12 and 45 within 5 of 50.
        orderedMovesEntriesToZipBetween.forEach { org ->
            val shiftedNextGapings = secondPatternDesignedForJoltSoVariationsPlentiful.filter { it < org.whence }
            shiftedNextGapings.forEach {
                // Helper rows exist only when slot 1 has a uri. They carry it, no programme name,
                // and the real row's id plus the mark.
                if (it < org.whence - 5 && secondUri != null) {
                    val isShowingTimeInfrontStartingMinuteCosWeirdness = it.toInt()

                    setBeingSlimmedDown.add(
                        Movement.MovementEntry(
                            setBeingSlimmedDown.size,
                            org.id + "_" + isShowingTimeInfrontStartingMinuteCosWeirdness,
                            secondUri,
                            "" + isShowingTimeInfrontStartingMinuteCosWeirdness + "m B",
                            null,
                            null,
                            it,
                            false,
                            it.toLong() * 60 * 1000 + System.currentTimeMillis()
                        )
                    )
                }
            }


            if (org.id != null && org.id!!.contains("_9999")) {
                // This is the index where this suggestion entry lands, plus one for each change
                // row inserted ahead of it below.
                suggestedStartIndex = setBeingSlimmedDown.size +
                    (if (secondUri != null && !secondChannelName.isNullOrEmpty()) 1 else 0) +
                    (if (thirdUri != null && !thirdChannelName.isNullOrEmpty()) 1 else 0)
            }


            // A row whose originalIndexInTimerArray is -333 leaves the marks in place, so the next
            // row can offer them too.
            if (org.originalIndexInTimerArray != -333) {
                secondPatternDesignedForJoltSoVariationsPlentiful.removeIf { it <= org.whence }
            }
            setBeingSlimmedDown += org
        }

        // Fixed rows: "Change B" goes at the front, "Change C" right after it (at the front
        // without it), and "None" last.
        // Their whence values of 4998 to 5000 lie beyond any real timer, and their start is -1.
        // Their ids are what hasRandomizerEntries looks for.
        if (secondUri != null && secondChannelName != null && secondChannelName.isNotEmpty())
            setBeingSlimmedDown.add(
                0,
                Movement.MovementEntry(
                    -1,
                    "randomizerB",
                    "",
                    "Change B - $secondChannelName",
                    null,
                    null,
                    4998f,
                    false,
                    -1
                )
            )

        if (thirdUri != null && thirdChannelName != null && thirdChannelName.isNotEmpty())
            setBeingSlimmedDown.add(
                if (secondUri != null && secondChannelName != null && secondChannelName.isNotEmpty()) 1 else 0,
                Movement.MovementEntry(
                    -1,
                    "randomizerC",
                    "",
                    "Change C - $thirdChannelName",
                    null,
                    null,
                    4999f,
                    false,
                    -1
                )
            )
        setBeingSlimmedDown.add(
            Movement.MovementEntry(
                -1,
                "none",
                "",
                "None",
                null,
                null,
                5000f,
                false,
                -1
            )
        )

        // Replaces the menu list outright, so index-based readers such as currentSmartSelections,
        // movementItemUrl and alterBackingChannel see the new order from here on.
        movementEntries = setBeingSlimmedDown


        movementEntries.forEach {
            Timber.d(" ${it.programmeDisplay} ${it.url}")
        }

    }

    fun hasRandomizerEntries(): Boolean {
        // True exactly when a Change B or Change C row was added, which requires that slot's
        // channel name.
        movementEntries.forEach { item ->
            if (item.id != null && item.id!!.contains("randomizer")) {
                return true
            }
        }
        return false
    }

    fun isUndesirable(tobeCheckedProgrammeString: String): Boolean {
        val bs =
            playlistManager.badProgrammesHardCodedAustralia
        // Whole-name match ignoring case; a name that only contains a listed one does not count.
        for (thing in bs) {
            if (tobeCheckedProgrammeString.lowercase(Locale.ROOT) == thing.lowercase(Locale.ROOT)) {
                Timber.e("stumbled upon an undesirable somehow.")
                return true
            }
        }
        return false
    }


    /**
     * Replaces any pending jolt with one that fires after the delay, or after
     * defaultJoltDelayMillis when the delay is zero or less. The wait runs on Dispatchers.IO, and
     * the jolt itself is posted to the activity's handler with the target url and initial flag.
     */
    fun scheduleJolt(delay: Long, whereToJolt: String, initial: Boolean) {
        // Cancel the existing job
        joltJob?.cancel()

        // Only ties log lines to this service instance.
        val myId = this.hashCode()

        Timber.d("jolting soon in $delay to be exact towards $whereToJolt via $myId")


        val toJoltDelay: Long = if (delay > 0) delay else defaultJoltDelayMillis

        joltJob = CoroutineScope(ioScheduler).launch {
            // tickFlow delays before each value, so the first one arrives after one period.
            // Cancelling right after posting stops the flow, which makes this a one-shot timer.
            tickFlow(toJoltDelay).collect {
                Timber.d("jolt id in called $myId")
                movementListener.activity.handler.post { movementListener.jolt(whereToJolt, initial) }
                cancel()
            }
        }
    }


    /**
     * Decides whether a request to switch to whereToJolt after the given delay becomes the pending
     * jolt. The delay is matched against menu rows for that url; once a row is found the request
     * is always recorded in chosenMovements. The return says whether the pending jolt was
     * rescheduled.
     */
    fun authorizeJolt(
        allowedRelativeDelayToJolt: Long,
        whereToJolt: String
    ): Boolean {
        Timber.d("myBetterJoltSoonTimerAuthorizer")
        if (!whereToJolt.startsWith("http")) {
            //can't jolt or pop, it says in its own name
            return false
        }

        // Under one second the jolt is scheduled straight away, not recorded, and reported as
        // false; a delay of zero or less ends up as the default 22-second wait.
        if (allowedRelativeDelayToJolt < 1000) {

            scheduleJolt(allowedRelativeDelayToJolt, whereToJolt, true)
            return false
        }
        var allowedToBump = false
        val timestampForInteractingWithAndLettingUserIntoProperty = System.currentTimeMillis()

        var lastIterationThatMustBeInBounds: Movement.MovementEntry? = null
        // Scanned from the end, so among rows for this url whose timer fits within the delay, the
        // one latest in menu order wins. Example: a 10-minute delay with rows at 5 and 8 minutes
        // picks the 8-minute row.
        val reverseOrderMatcherPotentialMatchArray = movementEntries.asReversed()

        val timeActualEnpointToLetUserInside =
            timestampForInteractingWithAndLettingUserIntoProperty + allowedRelativeDelayToJolt
        for (moveItem in reverseOrderMatcherPotentialMatchArray.asSequence()) {
            val whenceMs = (moveItem.whence * 60 * 1000).toLong()
            if (timestampForInteractingWithAndLettingUserIntoProperty + whenceMs <= timeActualEnpointToLetUserInside) {

                if (moveItem.url == whereToJolt) {
                    lastIterationThatMustBeInBounds = moveItem
                    break
                }
            }
        }
        Timber.d("theFinalMovements $movementEntries")
        Timber.d("theActualJoltTimeRequested $timeActualEnpointToLetUserInside")
        Timber.d("whereToJolt $whereToJolt")
        if (lastIterationThatMustBeInBounds == null) {

            // if no wanted entry exists, allow up to 7 mins later
            for (moveItem in reverseOrderMatcherPotentialMatchArray.asSequence()) {
                val whenceMs = (moveItem.whence * 60 * 1000).toLong()
                // The second pass widens the window to seven minutes past the requested time.
                if (timestampForInteractingWithAndLettingUserIntoProperty + whenceMs <= timeActualEnpointToLetUserInside + (60 * 7 * 1000)) {

                    if (moveItem.url == whereToJolt) {
                        lastIterationThatMustBeInBounds = moveItem
                        break
                    }
                }
            }
            if (lastIterationThatMustBeInBounds == null) {
                Timber.e("nothing to jolt to")
                return false
            }
        }

        Timber.d("we believe ${lastIterationThatMustBeInBounds.programmeDisplay} was chosen to jolt to")
        val bitmaster = lastIterationThatMustBeInBounds.programmeName ?: ""
        // A listed programme name asks the listener to turn off bumpers, passing the lowercase
        // name; the request itself still goes ahead.
        if (bitmaster != "") {
            for (thing in playlistManager.badProgrammesHardCodedAustralia) {
                if (bitmaster.lowercase(Locale.ROOT) == thing.lowercase(Locale.ROOT)) {
                    Timber.e("stumbled upon an undesirable somehow. experiment with turning off bumpers in this case.")
                    movementListener.turnOffBumpersBecause(thing.lowercase(Locale.ROOT))
                }
            }
        }

        val theActualJoltTimeRequested = System.currentTimeMillis() + allowedRelativeDelayToJolt
        allowedToBump = true
        val descendingOrderingWithEvaluationOfEachToMoveJoltUpMs =
            chosenMovements.sortedBy { it.start }

        // Example: with one chosen movement in 5 minutes, a request for 10 is only recorded, while
        // a request for 3 is scheduled and replaces the pending jolt.
        for (previousJolts in descendingOrderingWithEvaluationOfEachToMoveJoltUpMs) {
            val msUntilNthJolt = previousJolts.start

            // Bumping is allowed only if every chosen movement starts at or after the requested
            // time, or when none exist. The check runs before this request is added to the list.
            if (theActualJoltTimeRequested > msUntilNthJolt) {
                allowedToBump = false
            }
        }
        if (chosenMovements.isEmpty()) allowedToBump = true

        if (allowedToBump) {
            Timber.d("was allowedToBump")
            scheduleJolt(
                allowedRelativeDelayToJolt,
                whereToJolt,
                true
            )
        }

        // Recorded with the matched row's url and the requested time, whether or not it was
        // scheduled; once earlier entries are gone,
        // reapplyJoltTimerToPopNextMovementFromPendingStack schedules it.
        val movementActual = Movement.MovementActual(
            lastIterationThatMustBeInBounds.url,
            timeActualEnpointToLetUserInside
        )
        chosenMovements.add(movementActual)

        return allowedToBump
    }


    /** Drops the n-th chosen jolt in start order, as the n-th selected timer row counts it. */
    fun killExactChosenJoltTimer(n: Int) {
        // An index beyond the list leaves everything as it is. The pending job is not touched
        // here; syncJoltTimers reschedules it.
        val chosen = chosenMovements.sortedBy { it.start }.getOrNull(n) ?: return
        chosenMovements.remove(chosen)
    }

    /** After the chosen jolts changed: the pending jolt gives way to the earliest one left. */
    fun syncJoltTimers() {
        // Without popping, an earliest entry that is overdue or less than 50 seconds away is
        // dropped instead of scheduled.
        joltJob?.cancel()
        reapplyJoltTimerToPopNextMovementFromPendingStack(false)
    }

    /** Cancels the pending jolt and forgets every chosen one. */
    fun killJoltTimer() {
        joltJob?.cancel()
        chosenMovements.clear()
    }

    /** The "Change B" or "Change C" row: that slot gets another channel with a good programme on now. */
    fun alterBackingChannel(position: Int) {
        // Any row whose id is not randomizerC changes slot 1. When no good channel is found the
        // slot stays unchanged; all current channel uris are passed to the search.
        val slot = if (movementEntries[position].id == "randomizerC") 2 else 1
        val url = playlistManager.findGoodProgrammeNow(*PlayerActivity.channelUris) ?: return
        movementListener.switchSecondaryUri(slot, url, false)
    }

    /** A prompt's answer about one programme name: its undesirable mark is toggled. */
    fun handleKey(key: String) = toggleUndesirable(key)

    /**
     * Removes due chosen movements when popRequested, then schedules the earliest remaining one if
     * it is more than 50 seconds away.
     */
    fun reapplyJoltTimerToPopNextMovementFromPendingStack(popRequested: Boolean) {


        Timber.d("reapplyJoltTimerAfterJustJolting, pop? $popRequested")

        val now = System.currentTimeMillis()

        if (popRequested) {

            Timber.d(
                "maybe popping " +
                        chosenMovements
            )

            // Every chosen movement at or before now is removed in one go.
            if (chosenMovements.removeIf { it.start <= now }) {
                Timber.d(
                    "popped " +
                            chosenMovements
                )
            }
        }


        if (chosenMovements.isNotEmpty()) {
            val actual =
                chosenMovements
                    .sortedBy { it.start }[0]
            val nextJoltMsOrHr = actual.start - now

            val safetyMargin = 50 * 1000
            // At 50 seconds or less, overdue ones included, the earliest is removed instead of
            // scheduled, and later ones wait for the next call. Example: an entry 40 s away is
            // removed; one 2 minutes away is scheduled for 120,000 ms.
            if (nextJoltMsOrHr > safetyMargin) {

                scheduleJolt(
                    nextJoltMsOrHr,
                    actual.url,
                    true
                )
            } else {
                Timber.d("same minute for next, so removing it")
                chosenMovements.remove(actual)
            }

        }
    }

    /**
     * Passes the flag straight through to the activity.
     */
    fun applyMovementState(enabled: Boolean) {
        movementListener.activity.applyMovementState(enabled)
    }

    /** While the guide loads (true) no undesirable-bumper confirmation is posted. */
    fun applyBumperSetting(primed: Boolean) {
        isPrimed = primed
    }

    // kick off the autosurf timer
    fun startAutosurfTimers() {
        Timber.d("told to start timers regarding autosurf")

        autosurfJob?.cancel()
        val myId = this.hashCode()

        val timeout = defaultJoltDelayMillis

        // Wakes every defaultJoltDelayMillis on Dispatchers.IO and logs while isAutosurfing is
        // true; the first wake-up that finds it false ends the loop.
        autosurfJob = CoroutineScope(ioScheduler).launch {
            var isBooleanToControlWhenToRun = true
            while (isBooleanToControlWhenToRun) {
                delay(timeout)
                if (isAutosurfing) {
                    Timber.d("isBooleanToControlWhenToRun $isBooleanToControlWhenToRun , running from calledid $myId and isautosurf $isAutosurfing ")
                } else {
                    isBooleanToControlWhenToRun = false
                }
            }
        }
    }


    // toggle undesirable settage for
    fun toggleUndesirable(whoIsBadBoy: String) {
        val whoIsBadBoyProgName = whoIsBadBoy

        Timber.d("toggleUndesirableSettageFor, whoIsBadBoyProgName  $whoIsBadBoyProgName")

        // Names are stored lowercase. An absent name is appended, producing a new array, and a
        // present one is filtered out, so two calls with the same name restore the list. An empty
        // name leaves it unchanged.
        if (whoIsBadBoyProgName.isNotEmpty()) {
            val whoIsPublicMeanieNameAsString =
                whoIsBadBoyProgName.lowercase(Locale.ROOT)
            val favorites = playlistManager.badProgrammesHardCodedAustralia
            if (!favorites.contains(whoIsPublicMeanieNameAsString)) {
                playlistManager.badProgrammesHardCodedAustralia = favorites + whoIsPublicMeanieNameAsString
            } else {
                playlistManager.badProgrammesHardCodedAustralia =
                    playlistManager.badProgrammesHardCodedAustralia.filter { it != whoIsPublicMeanieNameAsString }.toTypedArray()
            }
        }

        val unwantedAtLaterPoint = playlistManager.badProgrammesHardCodedAustralia
        Timber.d("Latest Undesirables  ${unwantedAtLaterPoint?.contentToString()}")
    }

    /**
     * The flow is cold: each collector gets its own counter from 0 and its own delays.
     */
    companion object {
        // emits an increasing counter, waiting the given period before each value
        @JvmStatic
        fun tickFlow(period: Long): Flow<Int> =
            (0..Int.MAX_VALUE).asSequence().asFlow().onEach { delay(period) }
    }
}
