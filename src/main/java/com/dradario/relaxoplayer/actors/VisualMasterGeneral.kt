package com.dradario.relaxoplayer.actors

import actor.proto.Actor
import actor.proto.Behavior
import actor.proto.Context
import actor.proto.Failure
import actor.proto.Restarting
import actor.proto.Started
import actor.proto.Stopped
import actor.proto.Stopping
import android.os.Handler
import android.os.Looper
import androidx.media3.common.util.UnstableApi
import com.dradario.relaxoplayer.PlayerActivity
import com.dradario.relaxoplayer.logoroomdb.MyLogoEnt
import com.dradario.relaxoplayer.models.Detection
import com.dradario.relaxoplayer.models.Known
import com.dradario.relaxoplayer.models.LockedOn
import com.dradario.relaxoplayer.models.NotStarted
import com.dradario.relaxoplayer.models.Scanning
import com.dradario.relaxoplayer.models.SuspectedKnown
import com.dradario.relaxoplayer.models.Unknown
import com.dradario.relaxoplayer.models.WellConfirmed
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import timber.log.Timber

/**
 * The actor behind PlayerActivity.actorPid and timerPid: its timer asks the activity for frames
 * (LatestImageOre), the hunter finds the channel's logo in them, and a logo that stays gone is
 * an advert, told to the transition and volume managers (Triggered) until the logo returns
 * (HardFinish(false)).
 * The detection moves through handleActiveDetection (no logo yet), lockedAndLoaded (logo seen),
 * lossScanning (logo missing, counting frames) and applyLossStep (advert signalled).
 */
@UnstableApi
class VisualMasterGeneral(visualListener: PlayerActivity.VisualMasterListener?, val service: LogoDiscoveryHunterService) :
    Actor {

    val visualMasterListener: PlayerActivity.VisualMasterListener = visualListener!!
    val behavior: Behavior = Behavior()
    val scheduler: CoroutineDispatcher = Dispatchers.Default
    var timerJob: Job? = null
    var timerGeneration: Int = 0
    var timerIntervalMillis: Long = 4000L
    // frames in a row without the logo before it counts as gone; a leniency request raises it
    // until the programme's end
    var lossFrames: Int = 3
    var leniencyFrames: Int = 0
    var leniencyUntil: Long = -1L
    var adCount: Int = 0
    var sloppyGrabs: Int = 0
    // the logoInfractions setting: an advert's corner logo is learned as an infraction set
    var logoInfractions: Boolean = false

    init {
        Timber.d("VisualMasterGeneral initializes")
        val detection = Detection(NotStarted)
        behavior.become { VisualMasterGeneralHandler(this@VisualMasterGeneral, detection)(this) }
    }

    override suspend fun Context.receive(msg: Any) {
        when (msg) {
            is Started -> Timber.d("started actor via $msg")
            is Stopping -> timerJob?.cancel()
            is Stopped -> Timber.d("actor stopped")
            is Restarting -> Timber.d("Restarting actor via $msg as ${self.id}")
            is Failure -> Timber.d("actor failed ${msg.reason}")
            is BeginTimer -> restartTimer()
            // the timer starts again once the given time has passed, from the main looper
            is BeginTimerExact -> Handler(Looper.getMainLooper())
                .postDelayed(VisualMasterGeneralActiveDetection6(this@VisualMasterGeneral), msg.durationMillis)
            is KillTimerBetter -> {
                Timber.d("killing ore timer ${msg.label}")
                timerJob?.cancel()
            }
            is ReadySoForceRequestOre, is QuickCheckRequest -> visualMasterListener.askForMoreOre()
            is SetLogoContourSplit -> service.contourSplitEnabled = msg.enabled
            is SetLogoInfractions -> logoInfractions = msg.enabled
            is LeniencyRequested -> {
                leniencyFrames = msg.retryCount
                leniencyUntil = msg.timeoutMillis
                // the playing channel's found corner minion turns lenient too
                PlayerActivity.currentChannelName?.let { room -> service.quadrantFound[room]?.let { service.sendMaxLeniencyToMinion(it, room) } }
            }
        }
        behavior.receive(this, msg)
    }

    /** Starts the ore timer again under a new generation; the old one stops. */
    fun restartTimer() {
        timerJob?.cancel()
        timerGeneration++
        val startMillis = Ref.LongRef()
        startMillis.element = 1000L
        val generation = timerGeneration
        timerJob = CoroutineScope(scheduler).launch {
            VisualMasterGeneralBeginTimer(this@VisualMasterGeneral, startMillis, generation).run()
        }
    }

    /** A tick after startMillis, then one every timerIntervalMillis. */
    fun observeFlow(startMillis: Long): Flow<Int> {
        return (0..Int.MAX_VALUE).asSequence().asFlow()
            .onEach { tickDelay(if (it == 0) startMillis else timerIntervalMillis) }
    }

    /** A fresh detection for the room, when a frame comes from another channel than the last. */
    private fun otherRoom(detection: Detection, ore: LatestImageOre): Detection? {
        if (detection.primaryRoomName == ore.room || detection.secondaryRoomName == ore.room) {
            return null
        }
        detection.markDone()
        return Detection(Scanning, ore.room)
    }

    /**
     * The logo's score in the frame against the room's threshold: true, false, or null when unknown.
     * When the locked corner misses, the other promising corners get a second look (secondChanceDraw),
     * and one that clearly beats its discovery score becomes the locked corner.
     */
    private suspend fun logoPresent(detection: Detection, ore: LatestImageOre): Boolean? {
        val (score, _) = service.isLogoDetected(ore.logo, ore.room, detection.index, ore.badgeCount ?: -1)
        service.markDetectionIdle()
        Timber.d("logo score $score in ${ore.room} quadrant ${detection.index}")
        if (score < 0) {
            return null
        }
        val threshold = service.getThresholdForChannel(ore.room)
        if (score >= threshold || !service.hasUncheckedHighScores(ore.room)) {
            return score >= threshold
        }
        val other = service.secondChanceDraw(ore.logo, ore.room)
        if (other >= 0) detection.index = other
        return other >= 0
    }

    /** Advert news go to the transition manager and the volume manager. */
    private fun tell(context: Context, msg: Any) {
        PlayerActivity.primaryActorPid?.let { context.send(it, msg) }
        PlayerActivity.secondaryActorPid?.let { context.send(it, msg) }
    }

    /** The logo is seen again: back to lockedAndLoaded in the given state. */
    private fun relock(detection: Detection, state: Any, startTime: Long, now: Long) {
        detection.state = state
        detection.retries = 0
        detection.resetLastTime()
        detection.lastDetection = now
        behavior.become { VisualMasterGeneralLockedAndLoaded10(this@VisualMasterGeneral, startTime, detection)(this) }
    }

    /**
     * A rediscovery drops the room's minions; a corner the user picked (QuadrantPickListener) keeps
     * the other corners marked bad, so discovery starts over on it alone. The room, or null for
     * other messages.
     */
    private fun dropMinions(msg: Any): String? = when (msg) {
        is RediscoverLogo -> msg.room.also { service.nukeMinions(it) }
        is ManuallySetActiveQuadrant -> msg.room.also {
            service.setCornerOverride(msg.quadrant, it)
            SetCornerOverrideTask(service, it).run()
        }
        else -> null
    }

    /** No logo known yet: frames go to discovery. */
    suspend fun handleActiveDetection(context: Context, detection: Detection) {
        val now = System.currentTimeMillis()
        val msg = context.message
        val dropped = dropMinions(msg)
        if (dropped != null) {
            behavior.become { VisualMasterGeneralActiveDetection4(this@VisualMasterGeneral, Detection(Scanning, dropped), detection)(this) }
        } else if (msg is ResetSecondaryRoomExpectedName) {
            detection.secondaryRoomName = ""
        } else if (msg is LatestImageOre) {
            if (detection.primaryRoomName == "") {
                detection.primaryRoomName = msg.room
            }
            val fresh = otherRoom(detection, msg)
            if (fresh != null) {
                behavior.become { VisualMasterGeneralActiveDetection2(this@VisualMasterGeneral, fresh, detection)(this) }
                context.send(context.self, msg)
                return
            }
            detection.state = Scanning
            detection.retries++
            visualMasterListener.onLogoSearch(detection.retries)
            val found = try {
                service.isLogoDiscovered(msg.logo, msg.room, now, true, false, msg.badgeCount ?: -1)
            } catch (e: TimeoutCancellationException) {
                Timber.d("minions timed out on discovery")
                false
            }
            service.markDiscoveryIdle()
            val quadrant = service.quadrantFound[msg.room]
            if (found && quadrant != null) {
                Timber.i("logo of ${msg.room} found in quadrant $quadrant after ${detection.retries} frames")
                detection.state = LockedOn
                detection.index = quadrant
                detection.retries = 0
                detection.startTime = now
                detection.lastDetection = now
                visualMasterListener.onLogoFound(quadrant)
                if (service.resurrectedChannels[msg.room] != true) saveLogo(msg)
                behavior.become { VisualMasterGeneralActiveDetection5(this@VisualMasterGeneral, now, detection)(this) }
            }
        }
    }

    /** A logo that discovery found is saved (its minion's template) for a later start to resurrect. */
    private fun saveLogo(msg: LatestImageOre) {
        val now = System.currentTimeMillis()
        val row = MyLogoEnt(0, msg.room, -1, 0, 1, 1, 0, now, now, 0, service.getThresholdForChannel(msg.room), msg.logo.width,
            msg.badgeCount ?: 0, null, null, null, PlayerActivity.playerView.scaleX, PlayerActivity.playerView.scaleY)
        Timber.i("logo of ${msg.room} saved: ${service.myDBsaveThisPrimaryLogo(row, true)}")
    }

    /** The logo is known: a frame without it starts loss scanning. */
    suspend fun lockedAndLoaded(context: Context, startTime: Long, detection: Detection) {
        val now = System.currentTimeMillis()
        val msg = context.message
        val dropped = dropMinions(msg)
        if (dropped != null) {
            behavior.become { VisualMasterGeneralLockedAndLoaded2(this@VisualMasterGeneral, Detection(Scanning, dropped))(this) }
        } else if (msg is ResetSecondaryRoomExpectedName) {
            detection.secondaryRoomName = ""
        } else if (msg is LatestImageOre) {
            val fresh = otherRoom(detection, msg)
            if (fresh != null) {
                behavior.become { VisualMasterGeneralLockedAndLoaded3(this@VisualMasterGeneral, fresh, detection)(this) }
                context.send(context.self, msg)
                return
            }
            val present = logoPresent(detection, msg)
            if (present == null) {
                sloppyGrabs++
                // frames that keep getting no score: the player starts again and the logo is found anew
                if (sloppyGrabs > 10) {
                    sloppyGrabs = 0
                    visualMasterListener.onSloppyGrabs()
                    service.nukeMinions(msg.room)
                    behavior.become { rebuildSloppyGrabsStep1(this, Detection(Scanning, msg.room)) }
                }
                return
            }
            sloppyGrabs = 0
            if (present) {
                detection.state = Known
                detection.lastDetection = now
            } else {
                Timber.d("logo of ${msg.room} missing, locked on since ${(now - startTime) / 1000}s")
                detection.state = SuspectedKnown
                detection.retries = 1
                detection.lastTime = now
                behavior.become { lockedAndLoadedStep7(this, now, detection) }
            }
        }
    }

    /** The logo is missing since the given time: enough frames without it make an advert. */
    suspend fun lossScanning(context: Context, timestamp: Long, detection: Detection) {
        val now = System.currentTimeMillis()
        val msg = context.message
        val dropped = dropMinions(msg)
        if (dropped != null) {
            behavior.become { lossScanningStep2(this, Detection(Scanning, dropped)) }
        } else if (msg is LatestImageOre) {
            val fresh = otherRoom(detection, msg)
            if (fresh != null) {
                behavior.become { lossScanningStep3(this, fresh) }
                context.send(context.self, msg)
                return
            }
            val present = logoPresent(detection, msg) ?: return
            if (present) {
                Timber.d("logo back after ${(now - timestamp) / 1000}s, no advert")
                relock(detection, Known, detection.startTime, now)
                return
            }
            detection.retries++
            detection.lastTime = now
            val needed = if (now < leniencyUntil) lossFrames + leniencyFrames else lossFrames
            if (detection.retries >= needed) {
                Timber.i("logo of ${msg.room} gone for ${detection.retries} frames since $timestamp: advert")
                detection.state = Unknown
                detection.lastAlert = now
                adCount++
                service.incrementAdCountForServer()
                tell(context, Triggered(detection.retries, visualMasterListener.prefs.timeoutMs.toLong(), msg.room))
                visualMasterListener.onLogoLoss(adCount)
                behavior.become { lossScanningStep6(this@VisualMasterGeneral, this, now, detection) }
            }
        }
    }

    /** An advert was signalled at lastAlert: the logo's return ends it, a long absence renews it. */
    suspend fun applyLossStep(context: Context, lastAlert: Long, detection: Detection) {
        val now = System.currentTimeMillis()
        val msg = context.message
        val dropped = dropMinions(msg)
        if (dropped != null) {
            behavior.become { lossScanningStep9(this@VisualMasterGeneral, this, Detection(Scanning, dropped)) }
        } else if (msg is LatestImageOre) {
            val fresh = otherRoom(detection, msg)
            if (fresh != null) {
                behavior.become { lossScanningStep7(this@VisualMasterGeneral, this, fresh) }
                context.send(context.self, msg)
                return
            }
            val present = logoPresent(detection, msg) ?: return
            val timeout = visualMasterListener.prefs.timeoutMs.toLong()
            if (logoInfractions && !present) checkInfractions(msg)
            if (present) {
                Timber.i("logo of ${msg.room} back after ${(now - lastAlert) / 1000}s: advert over")
                tell(context, HardFinish(false))
                visualMasterListener.onLogoReturn()
                relock(detection, WellConfirmed, now, now)
            } else if (now - lastAlert >= timeout) {
                Timber.d("logo still gone after the advert's time, renewing")
                detection.lastAlert = now
                tell(context, Triggered(detection.retries, timeout, msg.room))
                behavior.become { lossScanningStep8(this@VisualMasterGeneral, this, now, detection) }
            }
        }
    }

    /**
     * An advert's frame is checked against the infraction sets learned; matching none, its corner
     * logo grows in the tumor minions until it is learned as a new set, unless the tumor matches
     * the channel's own logo in another corner.
     */
    private suspend fun checkInfractions(msg: LatestImageOre) {
        if (service.fastInfractionCheck(msg.logo).first) {
            visualMasterListener.onInfraction(1)
        } else if (service.tumorCheck(msg.logo, msg.room).first) {
            visualMasterListener.onInfraction(3)
            if (service.doubleCheckTumorToInfractionsDontMatchOriginalSourceTemplatesBuilt(msg.room).first) {
                service.cloneTumorToNewInfractionSet(msg.room)
                visualMasterListener.onInfraction(5)
            }
        }
    }
}
