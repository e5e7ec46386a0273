/*
 * Runs one actor that turns volume-key presses, detector triggers and touch commands into mute
 * transitions. It switches between three handlers: idle (noActiveTransition), muting
 * (muteInProgress) and ramping back (finishing). Every message goes through receive, which logs
 * lifecycle events and then runs the current handler under stateLock; handlers often send
 * follow-ups such as TimerStartV, HardFinish, Triggered or UpdateVolSecondary to self, and
 * whichever behaviour is installed by then handles them. Each behaviour closure captures the
 * Transition it works on, while the timer Jobs, suggestedGentleTimeout and lastLengthAtMuteEnd
 * live on the class and are shared by all three. Because become is called before TimerStartV is
 * sent to self, the main mute timer is always started by the muting handler, the only one with a
 * TimerStartV branch.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Actor
import actor.proto.Behavior
import actor.proto.Context
import actor.proto.Failure
import actor.proto.Protos
import actor.proto.Restarting
import actor.proto.Started
import actor.proto.Stopped
import actor.proto.Stopping
import androidx.media3.common.util.UnstableApi
import com.dradario.relaxoplayer.PlayerActivity
import com.dradario.relaxoplayer.models.Finished
import com.dradario.relaxoplayer.models.Finishing
import com.dradario.relaxoplayer.models.NotStarted
import com.dradario.relaxoplayer.models.SuspectedAdvert
import com.dradario.relaxoplayer.models.Transition
import com.dradario.relaxoplayer.models.TransitionInProgress
import com.dradario.relaxoplayer.models.TransitionPerspective
import com.dradario.relaxoplayer.models.TransitionPoint
import com.dradario.relaxoplayer.models.TransitionRecordRow
import com.dradario.relaxoplayer.models.TransitionTrigger
import com.dradario.relaxoplayer.models.VolumeOperatingMode
import com.dradario.relaxoplayer.models.VolumePress
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber
import kotlin.jvm.internal.Ref
import kotlin.math.min

/**
 * Actor whose behaviour is swapped with behavior.become; startTime is the stream's reference time
 * for record ages and is reset when UpdateUri names a new room.
 */
@UnstableApi
class VolumeManager(var startTime: Long, var vManagerListener: PlayerActivity.VolumeManagerListener) :
    Actor {

    /**
     * Each Job field holds at most one timer: every place that starts one of these timers cancels
     * the stored job before replacing it, so a field always refers to the latest coroutine.
     */
    var delayedRestartTimer: Job? = null
    var preFinishingTimer: Job? = null
    var muteTimer: Job? = null
    var triggerTimeout: Job? = null
    var secondaryTriggerTimeout: Job? = null
    var finalityTimer: Job? = null
    /**
     * Set to true only when UP arrives during finishing; the DOWN and Triggered branches of
     * finishing and both HardFinish handlers put it back to false.
     */
    var manualEscape: Boolean = false
    /**
     * Holds the handler that receive runs; init installs the idle handler, and every become
     * replaces it with a lambda that captures its own transition arguments.
     */
    val behavior: Behavior = Behavior()
    /**
     * Timer coroutines run here, outside the actor's message loop, so the trigger-timeout
     * coroutines take stateLock before touching the press logs or the behaviour.
     */
    val scheduler: CoroutineDispatcher = Dispatchers.Default
    /**
     * Gentle return delay in ms chosen when a mute begins. It starts at -1, becomes -2 when a mute
     * begins from a state other than SuspectedAdvert or Finished, and only a positive value ever
     * overrides a message's delay.
     */
    var suggestedGentleTimeout: Long = -1L
    /**
     * Seconds from transition start to the end of the last mute, or -1 until a mute has ended; it
     * is later reported in ms through updateAdvertTimeDown.
     */
    var lastLengthAtMuteEnd: Int = -1
    /**
     * Serialises handler runs with timeout coroutines. Mutex is not reentrant, so code already
     * inside a handler must not call withLock; the timeouts only take it after their delay, in
     * their own coroutine.
     */
    private val stateLock = Mutex()

    /**
     * Starts idle on a fresh NotStarted transition, with no previous transition to fall back on.
     */
    init {
        Timber.d("VolumeManager initializes")

        val transition = Transition(NotStarted)
        behavior.become { noActiveTransition(this, transition, null) }
    }

    /**
     * Lifecycle messages are only logged here and then, like every other message, are passed to
     * the current behaviour, which ignores the types it has no branch for.
     */
    override suspend fun Context.receive(msg: Any) {
        when (msg) {
            is Restarting -> {
                Timber.d("Restarting actor via $msg as ${self.id}")
            }
            is Started -> {
                Timber.d("started actor via $msg")
            }
            is Stopping -> {
                Timber.d("stopping actor")
            }
            is Stopped -> {
                Timber.d("actor stopped")
            }
            is Failure -> {
                // message is the Context's current message, the same object as msg, so the casts
                // always succeed inside these branches.
                Timber.d("actor failed ${(message as Failure).reason}")
            }
            is Protos.Terminated -> {
                Timber.d("actor Terminated ${(message as Protos.Terminated).whoOrBuilder}")
            }
        }

        // Holding the lock for the whole handler means a trigger-timeout coroutine can't clear
        // logs or swap the behaviour halfway through a message.
        stateLock.withLock { behavior.receive(this, msg) }
    }

    /**
     * Idle behaviour. tempTransition is the transition that has just finished when finishing's
     * HardFinish installed this handler; when a trigger timeout expires, idling continues on that
     * object instead of on the fresh one.
     */
    suspend fun noActiveTransition(
        context: Context, transition: Transition,
        tempTransition: Transition?
    ) {
        // Read once per message; the nested helpers use this same value for trigger times, start
        // and end times.
        val now = System.currentTimeMillis()

        // Picks a gentle return delay, marks the transition in progress, logs a BEGIN row,
        // switches to muteInProgress and then sends TimerStartV to self. The order matters: the
        // idle handler has no TimerStartV branch, so sending before become would lose the main
        // timer. The gentle parameter is only logged.
        suspend fun beginTempMuteDetect(
            time: Long, gentle: Long = 0L,
            escapeDisabled: Boolean = false, temp: Boolean = false, manual: Boolean = false
        ) {
            Timber.d("beginTempMuteDetect, $time $gentle $temp")

            // SuspectedAdvert is set by the MaybeProxyTrigger branch just before it calls here,
            // which gives such mutes a 2000 ms gentle return.
            if (transition.state == SuspectedAdvert) {
                suggestedGentleTimeout = 2000L
            } else if (transition.state == Finished) {
                transition.manualTrigger = false
                // Compares the requested mute, in seconds, with the last transition's planned
                // length. With a 60 s last transition: 100000 ms gives 100 > 90, so 1500; 70000
                // gives 3000; 20000 gives 20 < 30, so 7000; 50000 gives 4000. Exactly 60000
                // matches no branch and keeps the previous value.
                val lastTransitionLen = (transition.endTime - transition.startTime) / 1000
                Timber.d("lastTransitionLen, $lastTransitionLen")
                val remainingtime = time / 1000
                if (remainingtime > lastTransitionLen + 30) {
                    suggestedGentleTimeout = 1500L
                } else if (remainingtime > lastTransitionLen) {
                    suggestedGentleTimeout = 3000L
                } else if (remainingtime < lastTransitionLen - 30) {
                    suggestedGentleTimeout = 7000L
                } else if (remainingtime < lastTransitionLen) {
                    suggestedGentleTimeout = 4000L
                }
            } else {
                // Negative, so the gentle-escape handlers keep the delay from their message.
                suggestedGentleTimeout = -2L
            }
            Timber.d("suggestedGentleReturnTimeOut, $suggestedGentleTimeout")
            Timber.d("lastTransitionLength, $lastLengthAtMuteEnd")

            transition.state = TransitionInProgress
            // Seconds since startTime, the stream reference; a mute begun 95500 ms after it is
            // logged as age 95.
            val scriptAge: Int = ((now - startTime) / 1000).toInt()
            transition.records.add(
                TransitionRecordRow(
                    scriptAge, 0, TransitionPerspective.SYSTEM,
                    if (manual) TransitionTrigger.MANUALDETECT else TransitionTrigger.AUTODETECT,
                    TransitionPoint.BEGIN
                )
            )
            transition.startTime = now
            // Planned end; finishing and muteInProgress later compare now with it and overwrite it
            // when the mute is extended or ended.
            transition.endTime = now + time
            behavior.become { muteInProgress(this, now, transition) }
            // Temp mutes get the auto cue. Other mutes get the manual cue, and the listener is
            // told the length plus one extra second.
            if (temp) {
                vManagerListener.onProxyTriggerAuto()
            } else {
                vManagerListener.onProxyTrigger()
                vManagerListener.onManualStartDuringNoActiveTransition(time + 1000L)
            }
            // The second TimerStartV value is the gentle step later handed to the mute tick code:
            // 0 when escape is disabled or the mode is opt-out, 6000 ms in DEFAULTOPTIN mode.
            if (escapeDisabled) {
                context.send(context.self, TimerStartV(time, 0L))
            } else if (transition.operatingMode == VolumeOperatingMode.DEFAULTOPTIN) {
                Timber.d("we are in loudness opt-in mode so we want to stay quiet for whole stint")
                context.send(context.self, TimerStartV(time, 6000L))
            } else {
                Timber.d("we are in loudness opt-out mode so only make transitions quieter")
                context.send(context.self, TimerStartV(time, 0L))
            }
        }

        // Opens or restarts the window for the primary press pattern. triggerTime is stamped now,
        // and after 3000 ms, or afterDelayer when positive, the coroutine clears the primary press
        // log under the lock.
        suspend fun beginTriggerTimeout(autoForce: Boolean = true, afterDelayer: Long = 0L) {
            if (triggerTimeout?.isActive == true) {
                triggerTimeout?.cancel()
            }
            transition.triggerTime = now
            // Example: afterDelayer 1350 gives a 1350 ms window, and 0 falls back to 3000.
            var timeout = if (afterDelayer > 0L) afterDelayer else 3000L
            triggerTimeout = CoroutineScope(scheduler).launch {
                delay(timeout)
                stateLock.withLock {
                    // a single press or a forced timeout ends the pending primary trigger
                    if (transition.volPressLogs.size == 1 || autoForce) {
                        transition.volPressLogs.clear()
                        // Reverting installs idle on tempTransition with no fallback, so later
                        // presses are logged against the previous transition rather than the fresh
                        // one HardFinish created.
                        if (tempTransition != null) {
                            behavior.become { noActiveTransition(this, tempTransition, null) }
                        }
                    }
                }
            }
        }

        // Same window as beginTriggerTimeout, for the secondary up-up-down pattern. It stamps
        // secondaryTriggerTime and clears volPressSecondaryLogs on expiry; all callers pass
        // autoForce true.
        suspend fun beginSecondaryTriggerTimeout(autoForce: Boolean = true, afterDelayer: Long = 0L) {
            Timber.d("beginSecondaryTriggerTimeout $autoForce")
            secondaryTriggerTimeout?.cancel()
            transition.secondaryTriggerTime = now
            var timeout = if (afterDelayer > 0L) afterDelayer else 3000L
            secondaryTriggerTimeout = CoroutineScope(scheduler).launch {
                delay(timeout)
                stateLock.withLock {
                    if (transition.volPressSecondaryLogs.size == 1 || autoForce) {
                        transition.volPressSecondaryLogs.clear()
                        if (tempTransition != null) {
                            behavior.become { noActiveTransition(this, tempTransition, null) }
                        }
                    }
                }
            }
        }

        val incomingMsg = context.message

        // Reached only if a HardFinish arrives after the behaviour has already gone idle. Slot 5
        // is set to 100000 ms and then to 0.
        if (incomingMsg is HardFinish) {
            Timber.d("HardFinish while noactive, should never happen, unless quick revert")
            vManagerListener.showDuration(5, 100_000L)
            vManagerListener.showDuration(5, 0L)
        } else if (incomingMsg is ProxyManualTimerSetFromTouch) {
            Timber.d("ProxyManualTimerSetFromTouch noactive")
            val useThisTimerMillis = incomingMsg.timerMillis
            val manual = incomingMsg.manual
            vManagerListener.onProxyTouchSetManualTimeout(
                useThisTimerMillis,
                manual,
                true
            )
            beginTempMuteDetect(
                useThisTimerMillis,
                0L,
                escapeDisabled = false,
                temp = true,
                manual = true
            )
        } else if (incomingMsg is ProxyEarlyMuteFromTouch) {
            Timber.d("ProxyEarlyMuteFromTouch noactive")
            vManagerListener.onSetEarlyMuteViaTouch()
        } else if (incomingMsg is MaybeProxyTrigger) {
            val useThisTimerMillis = incomingMsg.delayMillis
            val alsoTriggerIfFail = incomingMsg.triggered
            Timber.d("MaybeProxyTrigger $useThisTimerMillis")

            transition.volPressLogs.clear()
            triggerTimeout?.let { it.cancel() }

            val scriptAge: Int = ((now - startTime) / 1000).toInt()
            transition.records.add(
                TransitionRecordRow(
                    scriptAge, -1, TransitionPerspective.SYSTEM, TransitionTrigger.AUTODETECT,
                    TransitionPoint.RETROBEGIN
                )
            )

            // Must be set before beginTempMuteDetect reads the state, so the mute gets the 2000 ms
            // gentle timeout.
            transition.state = SuspectedAdvert

            // With the triggered flag the mute lasts the message delay with escape disabled, so
            // the gentle step is 0. Otherwise it is a fixed 8000 ms probe whose gentle step
            // follows the operating mode.
            if (alsoTriggerIfFail) {
                beginTempMuteDetect(
                    useThisTimerMillis,
                    escapeDisabled = true,
                    temp = true
                )
            } else {
                beginTempMuteDetect(8000L, escapeDisabled = false, temp = true)
            }
        } else if (incomingMsg is UpdateTimerLength) {
            val newTime = incomingMsg.timerLength
            // Later used as the down-down-up mute length and as a limit in the finishing and
            // muting branches.
            transition.timerLength = newTime
        } else if (incomingMsg is UpdateVolSecondary) {

            val press = incomingMsg.volPress

            // An empty log means this press opens a fresh 3000 ms window, and that window stamps
            // secondaryTriggerTime as now.
            if (transition.volPressSecondaryLogs.isEmpty()) {
                Timber.d("beginSecondaryTriggerTimeout because emptiness suggests it is good form to do so")
                beginSecondaryTriggerTimeout()
            }

            // For the first press of a window this is 0, because the window was stamped in the
            // same message.
            val msSinceSecondaryTrigger = (now - transition.secondaryTriggerTime).toInt()
            Timber.d("newPress $press, $msSinceSecondaryTrigger, sizeOfSecondaryLogs ${transition.volPressSecondaryLogs.size}")

            transition.volPressSecondaryLogs.add(press)

            // the timeout was already restarted for this press
            var timeoutRestarted = false
            // an up-up-down press pattern was handled, so the current behaviour stays
            var patternDetected = false

            // With fewer than three entries no pattern can match yet: an UP restarts the window
            // and a lone MUTE is thrown away.
            if (transition.volPressSecondaryLogs.size < 3) {
                if (press == VolumePress.VERIFIEDMUTE) {
                    Timber.d("NEW verified MUTE DETECTED")
                } else if (press == VolumePress.UP) {
                    Timber.d("simple vol up")
                    beginSecondaryTriggerTimeout(true)
                    timeoutRestarted = true
                } else if (transition.volPressSecondaryLogs.size == 1 && press == VolumePress.MUTE) {
                    transition.volPressSecondaryLogs.clear()
                    secondaryTriggerTimeout?.let { it.cancel() }
                    Timber.d("Resetting volPressSecondarylogs by no mute start allowed")
                }
            } else {
                // A third UP resets the log. The match needs the first entry UP or MUTE, the
                // second UP or a MUTE more than 333 ms after the window opened, and the third
                // DOWN. Example: [UP, UP, DOWN] matches; [MUTE, MUTE, DOWN] matches at 500 ms but
                // not at 200 ms.
                if (transition.volPressSecondaryLogs[2] == VolumePress.UP) {
                    transition.volPressSecondaryLogs.clear()
                    secondaryTriggerTimeout?.let { it.cancel() }
                    Timber.d("Resetting volPressSecondarylogs by too many ups")
                } else if ((transition.volPressSecondaryLogs.indexOf(VolumePress.UP) == 0
                            || transition.volPressSecondaryLogs[0] == VolumePress.MUTE)
                    && (transition.volPressSecondaryLogs.lastIndexOf(VolumePress.UP) == 1
                            || transition.volPressSecondaryLogs[1] == VolumePress.MUTE && msSinceSecondaryTrigger > 333)
                    && transition.volPressSecondaryLogs.indexOf(VolumePress.DOWN) == 2
                ) {
                    Timber.d("NEW UP UP DOWN DETECTED")

                    transition.volPressSecondaryLogs.clear()
                    transition.volPressLogs.clear()
                    secondaryTriggerTimeout?.let { it.cancel() }
                    triggerTimeout?.let { it.cancel() }
                    //what value secondary sound had before last change
                    val whatWasSecondarySoundBeforeChange =
                        vManagerListener.secondarySoundSwitchToggle
                    if (whatWasSecondarySoundBeforeChange) {
                        transition.operatingMode = VolumeOperatingMode.OPTOUT
                    } else {
                        transition.operatingMode = VolumeOperatingMode.DEFAULTOPTIN
                    }
                    Timber.d("whatWasSecondarySoundBeforeChange $whatWasSecondarySoundBeforeChange")

                    if (transition.operatingMode == VolumeOperatingMode.OPTOUT) {
                        transition.operatingMode = VolumeOperatingMode.DEFAULTOPTIN
                        vManagerListener.onProxyTriggerThankfulMute()
                    } else {
                        transition.operatingMode = VolumeOperatingMode.OPTOUT
                        vManagerListener.onProxyTriggerThankfulBlast()
                    }

                    // Published in a static field on PlayerActivity so the activity sees the new
                    // choice: true exactly when the mode ended as OPTOUT.
                    PlayerActivity.secondaryOptOut = if (transition.operatingMode == VolumeOperatingMode.DEFAULTOPTIN) {
                        false
                    } else {
                        true
                    }
                    patternDetected = true
                }
                // keep only the latest presses as a sliding window
                if (transition.volPressSecondaryLogs.isNotEmpty()) {
                    // removeLast drops the press just appended, so the first two entries stay and
                    // the next press is tested as a new third. The log therefore never holds more
                    // than three entries.
                    transition.volPressSecondaryLogs.removeLast()
                }
            }

            println(transition.volPressSecondaryLogs)
            // A DOWN always ends the secondary window. It runs after the pattern check, so it
            // can't stop the pattern that DOWN completes.
            if (press == VolumePress.DOWN) {
                transition.volPressSecondaryLogs.clear()
                secondaryTriggerTimeout?.let { it.cancel() }
            } else if (press != VolumePress.UP && press != VolumePress.MUTE || transition.volPressSecondaryLogs.size <= 1
                || transition.volPressSecondaryLogs[0] == VolumePress.DOWN || transition.volPressSecondaryLogs[1] == VolumePress.DOWN
            ) {
                if (press == VolumePress.UP) {
                    if (!timeoutRestarted) {
                        beginSecondaryTriggerTimeout(true)
                    }
                } else if (transition.volPressSecondaryLogs.size == 1 && press == VolumePress.MUTE) {
                    transition.volPressSecondaryLogs.clear()
                    secondaryTriggerTimeout?.let { it.cancel() }
                    Timber.d("Resetting volPressSecondarylogs by no mute start allowed")
                }
            } else {
                Timber.d("giving only tiny time to cement your secondary trigger")
                beginSecondaryTriggerTimeout(true, 1200L)
            }

            // After a detected pattern the handler is not re-installed. Otherwise the same idle
            // handler is installed again with the same transition and fallback.
            if (!patternDetected) {
                behavior.become { noActiveTransition(this, transition, tempTransition) }
            }
        } else if (incomingMsg is UpdateVol) {
            val press = incomingMsg.volumePress
            // Time since the window was opened by beginTriggerTimeout; it is large when no window
            // has been opened recently.
            val msSinceTrigger = (now - transition.triggerTime).toInt()
            Timber.d("newPress $press, $msSinceTrigger")

            transition.volPressLogs.add(press)
            println(transition.volPressLogs)

            // True when this press joins an open window opened under 4000 ms ago. Example: DOWN at
            // t opens the window, and a second press at t+500 makes it true, so that press is not
            // fed to the secondary recogniser.
            val normalMute =
                (transition.volPressLogs.size > 1 && transition.triggerTime > (now - 4000))

            // a temporary mute was started by the down-down-up pattern
            var tempMuteStarted = false
            var triggerTimeoutStarted = false

            // A third DOWN resets the log. The match needs the first entry DOWN or MUTE, the
            // second DOWN or a MUTE after 333 ms, and the third UP, or MUTE after 444 ms.
            // indexOf(MUTE) == 2 only counts when neither earlier entry is MUTE.
            if (transition.volPressLogs.size >= 3) {
                if (transition.volPressLogs[2] == VolumePress.DOWN) {
                    transition.volPressLogs.clear()
                    triggerTimeout?.let { it.cancel() }
                    Timber.d("Resetting volPresslogs by too many downs")
                } else if ((transition.volPressLogs.indexOf(VolumePress.DOWN) == 0
                            || transition.volPressLogs[0] == VolumePress.MUTE)
                    && (transition.volPressLogs.lastIndexOf(VolumePress.DOWN) == 1
                            || transition.volPressLogs[1] == VolumePress.MUTE && msSinceTrigger > 333)
                    && (transition.volPressLogs.indexOf(VolumePress.UP) == 2
                            || transition.volPressLogs.indexOf(VolumePress.MUTE) == 2 && msSinceTrigger > 444)
                ) {
                    Timber.d("NEW DOWN DOWN UP DETECTED")

                    // Both logs and both windows are cleared, so neither recogniser sees these
                    // presses again once the mute is under way.
                    transition.volPressLogs.clear()
                    transition.volPressSecondaryLogs.clear()
                    triggerTimeout?.let { it.cancel() }
                    secondaryTriggerTimeout?.let { it.cancel() }
                    transition.manualTrigger = true

                    // With the defaults, temp and manual are false: the listener gets the non-temp
                    // cues and the BEGIN row is tagged AUTODETECT, while manualTrigger above makes
                    // the muting handler use manual re-mute cues.
                    beginTempMuteDetect(transition.timerLength)
                    tempMuteStarted = true
                }
                // After a match the log is already empty. Otherwise the newest press is dropped,
                // keeping at most three entries as in the secondary recogniser.
                if (transition.volPressLogs.isNotEmpty()) {
                    transition.volPressLogs.removeLast()
                }
            } else {
                // Below three entries: a DOWN opens or restarts the 3000 ms window, and a lone
                // MUTE can't start a pattern.
                if (press == VolumePress.VERIFIEDMUTE) {
                    Timber.d("NEW verified MUTE DETECTED")
                } else if (press == VolumePress.DOWN) {
                    beginTriggerTimeout()
                    triggerTimeoutStarted = true
                } else if (transition.volPressLogs.size == 1 && press == VolumePress.MUTE) {
                    transition.volPressLogs.clear()
                    triggerTimeout?.let { it.cancel() }
                    Timber.d("Resetting volPresslogs by no mute start allowed")
                }
            }

            // Static timestamp of the latest volume press, written by the idle, finishing and
            // muting handlers.
            PlayerActivity.lastVolumePressTime = now
            // An UP always ends the primary window once the pattern check is done. The listener
            // only drops tentative starts when no mute has just begun.
            if (press == VolumePress.UP) {
                if (!tempMuteStarted) {
                    vManagerListener.onClearAnyTentativeStarts()
                }
                transition.volPressLogs.clear()
                triggerTimeout?.let { it.cancel() }
            } else if (press != VolumePress.DOWN && press != VolumePress.MUTE || transition.volPressLogs.size <= 1
                || transition.volPressLogs[0] == VolumePress.UP || transition.volPressLogs[1] == VolumePress.UP
            ) {
                if (press == VolumePress.DOWN && !triggerTimeoutStarted) {
                    beginTriggerTimeout()
                }
            } else {
                Timber.d("giving only tiny time to cement your trigger")
                triggerTimeout?.let { it.cancel() }
                beginTriggerTimeout(autoForce = true, afterDelayer = 1350L)
            }

            // Sent to self, so it is handled after this message. If a mute started, muteInProgress
            // has no UpdateVolSecondary branch and the message is dropped.
            if (!normalMute) {
                context.send(context.self, UpdateVolSecondary(press))
            } else {
                Timber.d("...busy attempting a primary blow")
            }
            // beginTempMuteDetect has already installed muteInProgress, so re-installing idle here
            // would undo it.
            if (!tempMuteStarted) {
                behavior.become { noActiveTransition(this, transition, tempTransition) }
            }
        } else if (incomingMsg is Triggered) {
            // The room only changes the log text; either way a temp mute starts for the message
            // delay, with the gentle step chosen by the operating mode.
            val room = incomingMsg.room
            Timber.d("whichRoom $room primaryRoomName ${transition.primaryRoomName}")

            val timeLeftms = incomingMsg.delayMillis

            if (room == transition.primaryRoomName) {
                Timber.d("AdDetected during no active transition")
            } else {
                Timber.d("AdDetected offpiste during no active transition, ignoring")
            }

            Timber.d("timedown $timeLeftms")
            beginTempMuteDetect(timeLeftms, escapeDisabled = false, temp = true)
        } else if (incomingMsg is UpdateUri) {
            val newRoom = incomingMsg.room
            Timber.d("oldRoom ${transition.primaryRoomName} setting newRoom $newRoom")
            transition.primaryRoomName = newRoom
            transition.records = mutableListOf()
            startTime = now
            behavior.become { noActiveTransition(this, transition, tempTransition) }
        }
    }

    /**
     * Behaviour after a soft escape while the sound ramps back. A Triggered resumes muting, UP,
     * Escape and HardFinish end the transition, and the finality timer started by muteInProgress
     * can still take it back to idle.
     */
    fun finishing(context: Context, finishingStart: Long, transition: Transition) {
        val now = System.currentTimeMillis()

        // Works out how much longer to mute when DOWN is pressed while finishing, then asks for it
        // through a self-sent Triggered.
        fun delayedRestartTimer(extend: Long?) {
            Timber.d("delayedRestartTimer, extend $extend")
            delayedRestartTimer?.cancel()
            var restartDelay = 2200L
            val continueScriptAge = now - finishingStart
            var finishingToGo = transition.endTime - now
            Timber.d("continuing $continueScriptAge")
            Timber.d("finishing $finishingToGo")
            // Example: finishing began 5000 ms ago and endTime is 20000 ms away, so this gives
            // 15000. finishingToGo stays 20000 if timerLength exceeds it, and the final max makes
            // the mute 20000. At 500 ms into finishing the first value is 45000.
            var safeTimeRemaining = if (continueScriptAge > 1000L && continueScriptAge < finishingToGo) {
                finishingToGo - continueScriptAge
            } else {
                45000L
            }
            // A nearly reached end, or one at least timerLength away, is replaced with 55000 ms.
            if (finishingToGo <= 1000L || finishingToGo >= transition.timerLength) {
                finishingToGo = 55000L
            }
            Timber.d("actualMuteFor $safeTimeRemaining")
            if (safeTimeRemaining < finishingToGo) {
                safeTimeRemaining = finishingToGo
            }
            Timber.d("actualMuteFor $safeTimeRemaining")
            Timber.d("finishingToGo $finishingToGo")

            // Handled by finishing's Triggered branch, where the room passed decides whether this
            // length or a fixed 30000 ms is used.
            context.send(context.self, Triggered(100, safeTimeRemaining, ""))

            if (delayedRestartTimer == null || delayedRestartTimer?.isActive != true) {
                delayedRestartTimer = CoroutineScope(scheduler).launch {
                    delay(restartDelay)
                }
            }
        }

        val incomingMsg = context.message

        if (incomingMsg is MaybeProxyTrigger) {
            val msgTimerMillis = incomingMsg.delayMillis
            Timber.d("MaybeProxyTrigger $msgTimerMillis during finishing")
            // late in the finishing phase long delays are capped at ten seconds
            val useThisTimerMillis = if ((((now - finishingStart) / 1000).toInt()
                    > transition.timerLength) && msgTimerMillis > 10000L
            ) {
                10000L
            } else {
                msgTimerMillis
            }
            context.send(
                context.self,
                Triggered(100, useThisTimerMillis, "")
            )
        } else if (incomingMsg is ProxyManualTimerSetFromTouch) {
            Timber.d("ProxyManualTimerSetFromTouch while finishing")
            val useThisTimerMillis = incomingMsg.timerMillis
            val manual = incomingMsg.manual
            // The primary room is passed so the Triggered handler in finishing takes its primary
            // branch and mutes for the touched length.
            val uriToSendForTriggeredMessage = transition.primaryRoomName
            context.send(context.self, Triggered(100, useThisTimerMillis, uriToSendForTriggeredMessage))
            vManagerListener.onProxyTouchSetManualTimeout(
                useThisTimerMillis,
                manual,
                false
            )
        } else if (incomingMsg is ProxyEarlyMuteFromTouch) {
            Timber.d("ProxyEarlyMuteFromTouch while finishing")
            vManagerListener.onSetEarlyMuteViaTouch()
        } else if (incomingMsg is UpdateVol) {
            // UP leaves the transition through a self-sent HardFinish(true), handled here as a
            // full finish. DOWN mutes again, and off the primary room it also switches an opt-out
            // back to DEFAULTOPTIN and turns the secondary sound toggle off.
            PlayerActivity.lastVolumePressTime = now
            val press = incomingMsg.volumePress
            if (press == VolumePress.VERIFIEDMUTE) {
                Timber.d("NEW verified MUTE DETECTED")
            } else if (press == VolumePress.UP) {
                manualEscape = true
                Timber.d("Up while finishing")
                context.send(context.self, HardFinish(true))
                delayedRestartTimer?.cancel()
                vManagerListener.onManualEscapeDuringFinishingTransition()
            } else if (press == VolumePress.DOWN) {
                Timber.d("down to restart? during finishing")
                manualEscape = false
                delayedRestartTimer(null)
                if (PlayerActivity.offPiste) {
                    if (transition.operatingMode == VolumeOperatingMode.OPTOUT) {
                        Timber.d("user on secondary doesn't want sound, so we revert that issue")
                        transition.operatingMode = VolumeOperatingMode.DEFAULTOPTIN
                        PlayerActivity.secondaryOptOut = false
                    }
                    vManagerListener.secondarySoundSwitchToggle = false
                }
            } else if (press == VolumePress.MUTE) {
                Timber.d("mute")
            }
        } else if (incomingMsg is TriggeredForGauranteedGentleEscape) {
            // A gentle escape requested while the sound is already ramping back. A positive
            // suggestedGentleTimeout from the mute's start can replace the message delay.
            var useThisTimerMillis = incomingMsg.delayMillis
            val gentle = incomingMsg.gentle
            Timber.d("TriggeredForGauranteedGentleEscape during finishing mute, gently up in $useThisTimerMillis")

            val scriptAge = ((now - finishingStart) / 1000).toInt()
            val msgRoom = incomingMsg.room

            // Updated before the room check, so a message for another room still records how long
            // the transition lasted, then does nothing else.
            lastLengthAtMuteEnd = ((now - transition.startTime) / 1000).toInt()
            val thisRunsTimeOutDiff = lastLengthAtMuteEnd - scriptAge
            Timber.d("thisRunsTimeOutDiff $thisRunsTimeOutDiff")
            Timber.d("suggestedGentleReturnTimeOut $suggestedGentleTimeout")
            if (suggestedGentleTimeout > 0L && lastLengthAtMuteEnd > 0
                && (thisRunsTimeOutDiff > 10 || thisRunsTimeOutDiff < 10)
            ) {
                useThisTimerMillis = suggestedGentleTimeout
            }
            Timber.d("final gentle $useThisTimerMillis")
            Timber.d("whichRoom $msgRoom")
            Timber.d("transition.primaryRoomName ${transition.primaryRoomName}")

            if (msgRoom != transition.primaryRoomName) {
                Timber.d("im offpist $msgRoom, or maybe I lost the primaryRoomName somewhere")
            } else {
                preFinishingTimer?.cancel()
                muteTimer?.cancel()

                Timber.d("continuing $scriptAge")
                vManagerListener.onProxyTriggerAuto()

                // Gentle mode always waits 35000 ms, ignoring both the message and the suggestion.
                // Otherwise the sound first goes halfway up and comes back fully after the chosen
                // delay.
                if (gentle) {
                    useThisTimerMillis = 35000L
                } else {
                    vManagerListener.onProxyTriggerReturnHalf()
                }

                preFinishingTimer = CoroutineScope(scheduler).launch {
                    delay(useThisTimerMillis)
                    vManagerListener.onProxyTriggerReturn(false)
                }
            }
        } else if (incomingMsg is Triggered) {
            // Seconds since finishing began, used to split stream age from time spent finishing in
            // the OVER row.
            val scriptAge = ((now - finishingStart) / 1000).toInt()
            val useThisTimerMillis = incomingMsg.delayMillis
            Timber.d("triggered during finishing transition, extending appropriately by $useThisTimerMillis")
            preFinishingTimer?.cancel()
            finalityTimer?.cancel()
            muteTimer?.cancel()

            manualEscape = false

            val msgRoom = incomingMsg.room
            Timber.d("whichRoom $msgRoom primaryRoomName ${transition.primaryRoomName}")
            transition.state = TransitionInProgress

            val scriptAge2 = ((now - startTime) / 1000).toInt()
            // Example: stream age 600 s with finishing started 20 s ago records 580.
            val adTimeSinceLatestStart = scriptAge2 - scriptAge
            transition.records.add(
                TransitionRecordRow(
                    scriptAge2,
                    adTimeSinceLatestStart,
                    TransitionPerspective.SYSTEM,
                    TransitionTrigger.AUTODETECT,
                    TransitionPoint.OVER
                )
            )
            // The planned end moves to now plus the requested length; transition.startTime stays
            // put, so lengths keep counting from the original begin.
            transition.endTime = now + useThisTimerMillis
            // Both branches install muteInProgress before sending TimerStartV, so it is handled by
            // the muting handler. The new muteStart is now, so mute ages restart from this resume.
            if (msgRoom == transition.primaryRoomName) {
                vManagerListener.onProxyTrigger()
                behavior.become { muteInProgress(this, now, transition) }
                context.send(context.self, TimerStartV(useThisTimerMillis, 4500L))
            } else {
                vManagerListener.onProxyTrigger()
                behavior.become { muteInProgress(this, now, transition) }
                context.send(context.self, TimerStartV(30000L, 4500L))
            }
            if (scriptAge in 70..140) {
                Timber.d("Hardstarting as this is heart of the advert usually")
            }
        } else if (incomingMsg is Escape) {
            Timber.d("escape requested while audio transition finising")
            val msgRoom = incomingMsg.roomName

            Timber.d("whichRoom $msgRoom")
            Timber.d("transition.primaryRoomName ${transition.primaryRoomName}")

            val timeAgo = now - transition.startTime

            // The self-sent HardFinish(true) is handled by the HardFinish branch below, which ends
            // the transition and goes idle; the room and timeAgo are only logged.
            context.send(context.self, HardFinish(true))

            vManagerListener.onManualEscapeDuringTransition()

            Timber.d("timeAgo $timeAgo")
        } else if (incomingMsg is HardFinish) {
            // Prints the record history as a table on standard output, with --- in the two columns
            // that have no value.
            println("Age\tPerspective\t\t\tTheTAge\tHisTAge\tTrigger\t\tStateWas\tclass\thId\t")
            transition.records.forEach { f ->
                println(
                    "${f.absoluteStreamAge}\t${
                        f.perspective.toString().padEnd(13, ' ')
                    }\t\t\t${f.absoluteTransitionAge}\t\t\t---\t\t${
                        f.triggerType.toString().padEnd(12, ' ')
                    }\t${f.whileStateWas}\t${f.transitionClass}\t\t---\t"
                )
            }
            Timber.d("HardFinish while finishing")

            // Every timer is cancelled before the state changes, so none can fire later against
            // the finished transition.
            muteTimer?.let { it.cancel() }
            preFinishingTimer?.cancel()
            finalityTimer?.cancel()
            delayedRestartTimer?.cancel()
            manualEscape = false

            Timber.d("durationDisplayTimerFinishing sets content time from within finishing")
            updateContentTime(transition, now)

            val ad_time_length = (now - transition.startTime)
            Timber.d("theAdvertTime ${ad_time_length / 1000}")
            val ad_time_recorded = (transition.endTime - transition.startTime)
            Timber.d("recordedAdvertTime ${ad_time_recorded / 1000}")
            // Seconds to ms: 45 becomes 45000. An unset -1 is sent as -1000.
            val leLastLengthAtMuteEnd = (lastLengthAtMuteEnd * 1000).toLong()
            Timber.d("leLastLengthAtMuteEnd ${leLastLengthAtMuteEnd / 1000}")
            vManagerListener.updateAdvertTimeDown(leLastLengthAtMuteEnd)
            transition.endTime = now
            transition.state = Finished

            vManagerListener.onProxyTriggerReturn(false)
            if (PlayerActivity.keepButtonEnabled) {
                vManagerListener.onDisableKeepButton()
            }

            // start over with a fresh transition that keeps the recorded history
            val nextTransition = Transition(NotStarted)
            // The next transition starts NotStarted but keeps the room and history. The finished
            // one becomes the idle fallback that a trigger timeout switches back to.
            nextTransition.records = transition.records
            nextTransition.primaryRoomName = transition.primaryRoomName
            behavior.become { noActiveTransition(this, nextTransition, transition) }
        }
    }

    /**
     * Active mute. The main timer comes from TimerStartV, and the local helpers run the
     * pre-finishing and finality timers. Up and down presses, triggers, gentle escapes and false
     * alarms adjust these timers or leave the mute.
     */
    fun muteInProgress(context: Context, muteStart: Long, transition: Transition) {
        val now = System.currentTimeMillis()

        // Ends the transition after extend ms. The cancel above makes isActive false, so the guard
        // always passes and a new job is launched.
        fun finalityTimer(extend: Long) {
            Timber.d("finalityTimer, myFinalityTimer?.isActive ${finalityTimer?.isActive}, extend $extend")
            finalityTimer?.cancel()

            lastLengthAtMuteEnd = ((now - transition.startTime) / 1000).toInt()
            var finalDelay = extend
            if (finalityTimer == null || finalityTimer?.isActive != true) {
                finalityTimer = CoroutineScope(scheduler).launch {
                    // tickFlow emits its first value after one period. The collector marks the
                    // transition Finished, restores the sound, goes idle on this same transition,
                    // and then cancel() stops the endless flow after that one tick.
                    tickFlow(finalDelay).collect {
                        transition.state = Finished
                        vManagerListener.onProxyTriggerReturn(false)
                        behavior.become { noActiveTransition(this, transition, null) }
                        cancel()
                    }
                }
            }
        }

        // After extend ms, or 1500 when null, gives the half return when forced is true and the
        // auto cue otherwise, then stops. As in finalityTimer, a new job is always launched.
        fun preFinishingTimer(extend: Long?, forced: Boolean? = false) {
            Timber.d("preFinishingTimer, mypreFinishingTimer?.isActive ${preFinishingTimer?.isActive}, extend $extend")
            preFinishingTimer?.cancel()
            var preDelay = extend ?: 1500L
            if (preFinishingTimer == null || preFinishingTimer?.isActive != true) {
                preFinishingTimer = CoroutineScope(scheduler).launch {
                    tickFlow(preDelay).collect {
                        if (forced == true) {
                            vManagerListener.onProxyTriggerReturnHalf()
                        } else {
                            vManagerListener.onProxyTriggerAuto()
                        }
                        cancel()
                    }
                }
            }
        }

        val incomingMsg = context.message

        if (incomingMsg is MaybeProxyTrigger) {
            val msgTimerMillis = incomingMsg.delayMillis
            Timber.d("MaybeProxyTrigger $msgTimerMillis during active mute, ignoring for now, useful for many stream dropins I think")
        } else if (incomingMsg is ProxyManualTimerSetFromTouch) {
            Timber.d("ProxyManualTimerSetFromTouch during audio transition")
            val useThisTimerMillis = incomingMsg.timerMillis
            val manual = incomingMsg.manual

            vManagerListener.onProxyTouchSetManualTimeout(
                useThisTimerMillis,
                manual,
                false
            )
        } else if (incomingMsg is ProxyEarlyMuteFromTouch) {
            Timber.d("ProxyEarlyMuteFromTouch during audio transition")
            vManagerListener.onSetEarlyMuteViaTouch()
        } else if (incomingMsg is Escape) {
            Timber.d("escape requested during audio transition")
            val msgRoom = incomingMsg.roomName
            Timber.d("whichRoom $msgRoom")
            Timber.d("transition.primaryRoomName ${transition.primaryRoomName}")
            val timeAgo = now - transition.startTime

            context.send(context.self, HardFinish(true))

            Timber.d("timeAgo $timeAgo")

            vManagerListener.onManualEscapeDuringTransition()
        } else if (incomingMsg is UpdateVol) {
            PlayerActivity.lastVolumePressTime = now
            val press = incomingMsg.volumePress

            if (press == VolumePress.VERIFIEDMUTE) {
                Timber.d("NEW verified MUTE DETECTED")
            } else if (press == VolumePress.UP) {
                Timber.d("UP DETECTED during mute")
                if (!PlayerActivity.offPiste) {
                    context.send(context.self, HardFinish(true))
                } else {
                    if (transition.operatingMode == VolumeOperatingMode.DEFAULTOPTIN) {
                        transition.operatingMode = VolumeOperatingMode.OPTOUT
                        PlayerActivity.secondaryOptOut = true
                    }
                    context.send(context.self, HardFinish(false))
                }

                vManagerListener.onManualEscapeDuringTransition()
                vManagerListener.onProxyUndoAllTransitions()
            } else if (press == VolumePress.DOWN) {
                // DOWN re-mutes with the cue matching how the mute began. On the primary room the
                // main timer restarts at 45000 ms; off it, only an opt-out is switched back to
                // opt-in.
                Timber.d("down to extend! during mute, assuming during gentle escape active (half up)")
                if (transition.manualTrigger) {
                    vManagerListener.onProxyTrigger()
                } else {
                    vManagerListener.onProxyTriggerAuto()
                }

                if (!PlayerActivity.offPiste) {
                    vManagerListener.onManualExtendDuringTransition()
                    context.send(context.self, TimerStartV(45000L, 0L))
                } else if (transition.operatingMode == VolumeOperatingMode.OPTOUT) {
                    transition.operatingMode = VolumeOperatingMode.DEFAULTOPTIN
                    PlayerActivity.secondaryOptOut = false
                }
            } else if (press == VolumePress.MUTE) {
                Timber.d("mute")
            }
        } else if (incomingMsg is TriggeredForEscape) {
            val useThisTimerMillis = incomingMsg.delayMillis
            Timber.d("triggerForEscape during active mute, maybe extending appropriately by $useThisTimerMillis")

            // Seconds since this mute (or resume) began; it picks the return speed below.
            val scriptAge = ((now - muteStart) / 1000).toInt()

            val msgRoom = incomingMsg.room
            Timber.d("whichRoom $msgRoom")
            Timber.d("transition.primaryRoomName ${transition.primaryRoomName}")

            if (msgRoom != transition.primaryRoomName) {
                if (scriptAge > 135 && transition.endTime - now < 30000L) {
                    Timber.d("ad is probably ending soon")
                }
                Timber.d("continuing $scriptAge")
                // the gentle return depends on how far into the mute we are
                if (scriptAge < 20) {
                    context.send(context.self, TimerStartV(11L, 0L))
                } else if (scriptAge < 80) {
                    context.send(context.self, TimerStartV(useThisTimerMillis, 1300L))
                } else if (scriptAge < transition.timerLength) {
                    context.send(context.self, TimerStartV(2000L, 4500L))
                } else if (scriptAge > transition.timerLength) {
                    context.send(context.self, TimerStartV(2600L, 3500L))
                } else if (transition.operatingMode == VolumeOperatingMode.DEFAULTOPTIN) {
                    context.send(context.self, TimerStartV(9000L, 2000L))
                } else {
                    context.send(context.self, TimerStartV(useThisTimerMillis, 0L))
                }
            } else {
                Timber.d("continuing $scriptAge")
                Timber.d("extending appropriately by $useThisTimerMillis")
                // On the primary room the mute is renewed for the message delay, with a 6000 ms
                // gentle step in DEFAULTOPTIN mode and 0 otherwise.
                if (transition.manualTrigger) {
                    vManagerListener.onProxyTrigger()
                } else {
                    vManagerListener.onProxyTriggerAuto()
                }

                if (transition.operatingMode == VolumeOperatingMode.DEFAULTOPTIN) {
                    context.send(context.self, TimerStartV(useThisTimerMillis, 6000L))
                } else {
                    context.send(context.self, TimerStartV(useThisTimerMillis, 0L))
                }
            }
        } else if (incomingMsg is TriggeredForGauranteedGentleEscape) {
            val useThisTimerMillis = incomingMsg.delayMillis
            val gentle = incomingMsg.gentle
            Timber.d("TriggeredForGauranteedGentleEscape during active mute, gently up in $useThisTimerMillis")

            val scriptAge = ((now - muteStart) / 1000).toInt()

            preFinishingTimer?.let { it.cancel() }
            muteTimer?.let { it.cancel() }

            val msgRoom = incomingMsg.room

            val thisRunsTimeOutDiff = lastLengthAtMuteEnd - scriptAge
            Timber.d("thisRunsTimeOutDiff $thisRunsTimeOutDiff")
            Timber.d("suggestedGentleReturnTimeOut $suggestedGentleTimeout")
            // As in finishing, a positive suggestedGentleTimeout replaces the message delay.
            var gentleReturn = useThisTimerMillis
            if (suggestedGentleTimeout > 0L && lastLengthAtMuteEnd > 0
                && (thisRunsTimeOutDiff > 10 || thisRunsTimeOutDiff < 10)
            ) {
                gentleReturn = suggestedGentleTimeout
            }
            Timber.d("final gentle $gentleReturn")
            Timber.d("whichRoom $msgRoom")
            Timber.d("transition.primaryRoomName ${transition.primaryRoomName}")

            if (transition.manualTrigger) {
                vManagerListener.onProxyTrigger()
            } else {
                vManagerListener.onProxyTriggerAuto()
            }
            // Non-gentle: the sound goes halfway up now and the half-return cue repeats after
            // gentleReturn. Gentle: the pre-finishing step waits 60000 ms instead.
            if (!gentle) {
                Timber.d("continuing $scriptAge")
                vManagerListener.onProxyTriggerReturnHalf()
                preFinishingTimer(gentleReturn, true)
                finalityTimer(35000L)
            } else {
                preFinishingTimer(60000L, true)
            }

            // Both branches reach this call. Each finalityTimer call cancels the previous job, so
            // the 85000 ms timer is the one left running.
            finalityTimer(85000L)
        } else if (incomingMsg is Triggered) {
            val sinceMuteStart = now - muteStart
            val scriptAge = (sinceMuteStart / 1000).toInt()
            val useThisTimerMillis = incomingMsg.delayMillis
            val msgWasForced = incomingMsg.forced
            Timber.d("trigger during active mute, maybe extending appropriately by $useThisTimerMillis")
            val msgRoom = incomingMsg.room
            Timber.d("whichRoom $msgRoom")
            Timber.d("transition.primaryRoomName ${transition.primaryRoomName}")
            Timber.d("transition.EndTime seonds ${(transition.endTime - now) / 1000}")

            val scriptAge2 = ((now - startTime) / 1000).toInt()
            val adTimeSinceLatestStart = scriptAge2 - scriptAge
            // The row is tagged MANUALDETECT when the message was forced, and its transition age
            // is stream age minus seconds since muteStart.
            transition.records.add(
                TransitionRecordRow(
                    scriptAge2,
                    adTimeSinceLatestStart,
                    TransitionPerspective.SYSTEM,
                    if (msgWasForced) TransitionTrigger.MANUALDETECT else TransitionTrigger.AUTODETECT,
                    TransitionPoint.NORMAL
                )
            )

            if (msgRoom != transition.primaryRoomName) {
                val timeLeftAtThisBearing = transition.endTime - now

                if (scriptAge > 135 && timeLeftAtThisBearing < 30000L) {
                    Timber.d("ad is probably ending soon")
                }

                // Treats the message delay as counted from muteStart. Example: 60000 ms requested
                // and the mute began 20000 ms ago gives 40000, which restarts the main timer with
                // a 5000 ms gentle step. A result of 0 or less, or one equal to the full delay,
                // only logs.
                val assumeProperTimeRemainingOnPrimary = useThisTimerMillis - sinceMuteStart

                Timber.d("continuing $scriptAge")
                Timber.d("expectedFinishingMSecsAway $timeLeftAtThisBearing")
                Timber.d("assumeProperTimeRemainingOnPrimary $assumeProperTimeRemainingOnPrimary")
                if (1L <= assumeProperTimeRemainingOnPrimary && assumeProperTimeRemainingOnPrimary < useThisTimerMillis) {
                    Timber.d("things are within expected range of finish")
                    context.send(
                        context.self,
                        TimerStartV(assumeProperTimeRemainingOnPrimary, 5000L)
                    )
                } else {
                    Timber.e("setting timerStartV for the time asked even though offpiste, should never happen")
                }
            } else {
                Timber.d("continuing $scriptAge")
                Timber.d("extending appropriately by $useThisTimerMillis")
                if (transition.manualTrigger) {
                    vManagerListener.onProxyTrigger()
                } else {
                    vManagerListener.onProxyTriggerAuto()
                }

                // On the primary room the main timer restarts for the whole requested length with
                // a 3400 ms gentle step.
                context.send(context.self, TimerStartV(useThisTimerMillis, 3400L))
            }
        } else if (incomingMsg is FalseAlarm) {
            val scriptAge = ((now - muteStart) / 1000).toInt()
            Timber.d("false alarm during active mute")
            val scriptAge2 = ((now - startTime) / 1000).toInt()
            val adTimeSinceLatestStart = scriptAge2 - scriptAge
            transition.records.add(
                TransitionRecordRow(
                    scriptAge2,
                    adTimeSinceLatestStart,
                    TransitionPerspective.SYSTEM,
                    TransitionTrigger.FALSEALARM,
                    TransitionPoint.NORMAL
                )
            )
            // Ending at now keeps the planned length equal to the real one for the next
            // beginTempMuteDetect comparison.
            transition.endTime = now
            muteTimer?.cancel()
            preFinishingTimer?.cancel()
            finalityTimer?.cancel()
            // with its timers cancelled, nothing else would bring the sound back
            vManagerListener.onProxyTriggerReturn(false)

            // No fallback is given, so later trigger timeouts keep this same transition instead of
            // switching to another object.
            behavior.become { noActiveTransition(this, transition, null) }
        } else if (incomingMsg is TimerStartV) {
            // The message's startTime and endTime fields carry the mute length and the gentle
            // step, in that order.
            var timeoutMs = incomingMsg.startTime
            var gentle = incomingMsg.endTime
            Timber.d("starting main timer! inside ${context.self.id} for $timeoutMs with gentle of $gentle")

            // All three timers are cancelled, so a renewed mute starts its pre-finishing and
            // finality steps from scratch.
            preFinishingTimer?.let { it.cancel() }
            finalityTimer?.let { it.cancel() }
            muteTimer?.let { it.cancel() }

            // Floor for very short mutes: TimerStartV(11, 0) runs for 400 ms.
            if (timeoutMs < 400L) {
                timeoutMs = 400L
            }
            // Once the main timer expires, MuteCollector (through MuteInProgressTicks) starts the
            // pre-finishing step with the message's gentle value and the finality timer, and the
            // transition is finishing.
            muteTimer = CoroutineScope(scheduler).launch {
                // Timeout and gentle are handed over in LongRef holders, together with muteStart
                // and the absolute end time now + timeoutMs; the coroutine's own scope is passed
                // as the final argument.
                MuteInProgressTicks(this@VolumeManager, Ref.LongRef().apply { element = timeoutMs }, transition,
                    Ref.LongRef().apply { element = gentle }, muteStart, now + timeoutMs)(this)
            }
        } else if (incomingMsg is HardFinish) {
            Timber.d("asked for hard finish with no finishing")
            val finished = incomingMsg.finished

            muteTimer?.let { it.cancel() }
            finalityTimer?.let { it.cancel() }
            preFinishingTimer?.let { it.cancel() }

            // endTime becomes now, so contentLength below is the real length in seconds, the same
            // value stored in lastLengthAtMuteEnd.
            transition.endTime = now
            val scriptAge = ((now - startTime) / 1000).toInt()
            // Example: stream age 700 s and mute age 40 s gives 660, tagged FORCEDESCAPE when
            // finished and LIGHTESCAPE otherwise.
            val adTimeSinceLatestStart = scriptAge - ((now - muteStart) / 1000).toInt()
            val row = TransitionRecordRow(
                scriptAge,
                adTimeSinceLatestStart,
                TransitionPerspective.SYSTEM,
                if (finished) TransitionTrigger.FORCEDESCAPE else TransitionTrigger.LIGHTESCAPE,
                TransitionPoint.NORMAL
            )
            lastLengthAtMuteEnd = ((now - transition.startTime) / 1000).toInt()
            transition.records.add(row)

            vManagerListener.onProxyTriggerReturn(false)

            if (finished) {
                transition.state = Finished
                // The keep button is disabled only when more than 100 s of stream came before this
                // mute.
                if (adTimeSinceLatestStart > 100) {
                    vManagerListener.onDisableKeepButton()
                }

                updateContentTime(transition, now)
                manualEscape = false
                behavior.become { noActiveTransition(this, transition, null) }
            } else {
                Timber.d("softer landing, meant for general cloud escape")
                val contentLength = (transition.endTime - transition.startTime) / 1000
                var calcGentle = 53000L
                val timerLength = transition.timerLength
                // Example: with timerLength 120 and an 80 s transition, min(53000, 120 - 80 +
                // 20000) gives 20040. Longer than timerLength gives 25000; shorter than half of it
                // keeps 53000.
                if (contentLength <= timerLength && (timerLength * 0.5).toLong() <= contentLength) {
                    calcGentle = min(53000L, timerLength - lastLengthAtMuteEnd + 20000)
                } else if (contentLength > timerLength) {
                    calcGentle = 25000L
                }
                Timber.d("actualFinalTime $calcGentle")

                updateContentTime(transition, now)
                // Started before switching to finishing. If nothing renews the mute, this timer
                // later sets Finished and installs idle on this transition.
                finalityTimer(calcGentle)

                transition.state = Finishing
                // finishingStart is now, so finishing's ages count from the start of this soft
                // escape.
                behavior.become { finishing(this, now, transition) }
            }
        }
    }

    /**
     * Sends the content time to display slot 0, then reports how long the transition has lasted so
     * far.
     */
    fun updateContentTime(transition: Transition, now: Long) {
        Timber.d("durationDisplayTimerFinish sets content time")

        // Content time is the gap in seconds between the last two BEGIN rows. Example: BEGIN rows
        // at 300 and 1200 give 900. A single BEGIN gives its own age, and no rows or no BEGIN
        // gives 900. It is passed on in milliseconds.
        val contentTime: Int = if (transition.records.isEmpty()) {
            900
        } else {
            val mostRecentBegin =
                transition.records.findLast { it.whileStateWas == TransitionPoint.BEGIN }

            val secondMostRecentBegin =
                transition.records.findLast { it.whileStateWas == TransitionPoint.BEGIN && it != mostRecentBegin }

            Timber.d("accurate content time, ")
            if (mostRecentBegin != null) {
                mostRecentBegin.absoluteStreamAge - (secondMostRecentBegin?.absoluteStreamAge ?: 0)
            } else {
                900
            }
        }
        vManagerListener.showDuration(0, contentTime * 1000L)

        // Milliseconds from transition start to now; both callers run this when the transition
        // ends.
        val ad_time_length = now - transition.startTime
        vManagerListener.updateAdvertTimeDown(ad_time_length)
    }

    /** The mute's pre-finishing timer: extend ms (1500 when null), then the sound comes back. */
    fun startPreFinishingTimerDefault(transition: Transition, muteStart: Long, endMillis: Long, extend: Long?) {
        // Cancelling first keeps one pre-finishing job. The collector receives this launch's
        // scope, the transition, endMillis, the manager and muteStart.
        preFinishingTimer?.cancel()
        preFinishingTimer = CoroutineScope(scheduler).launch {
            tickFlow(extend ?: 1500L).collect(MuteInProgressPreFinishingCollector(this, transition, endMillis, this@VolumeManager, muteStart, false))
        }
    }

    /** The mute's finality timer: after extend ms the transition is over and idle again. */
    fun startFinalityTimer(muteStart: Long, transition: Transition, endMillis: Long, extend: Long) {
        finalityTimer?.cancel()
        // Uses endMillis rather than the clock: an end 95000 ms after the transition start stores
        // 95.
        lastLengthAtMuteEnd = ((endMillis - transition.startTime) / 1000).toInt()
        finalityTimer = CoroutineScope(scheduler).launch {
            tickFlow(extend).collect(MuteInProgressFinalityCollector(transition, endMillis, this@VolumeManager, muteStart, this))
        }
    }

    // endless sequence of ticks, each one delayed by the given period
    fun tickFlow(period: Long): Flow<Int> {
        // onEach runs delay(period) before each value is emitted, so the first tick arrives one
        // period after collection starts. The sequence is effectively endless, so collectors end
        // it by cancelling their coroutine.
        return (0..Int.MAX_VALUE).asSequence().asFlow().onEach { delay(period) }
    }
}
