/*
 * Runs advert transitions as a state machine driven by messages: Triggered, AdDetected, FalseAlarm
 * and HardFinish move the current Transition between NotStarted, SuspectedAdvert,
 * TransitionInProgress, Finishing and Finished, and swap the behaviour that handles the next
 * message. Begins, extensions, false alarms and escapes append rows to one record list shared by
 * every transition, and summary reduces those rows to start counts and minutes. Timers are
 * coroutine jobs on the Default dispatcher, each held in a field so that starting it again cancels
 * the running one. Stopping cancels all five.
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
import com.dradario.relaxoplayer.models.TransitionSummaryTotal
import com.dradario.relaxoplayer.models.TransitionTrigger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The primary actor: keeps the advert transitions the detection engine reports (no active
 * transition, transition in progress, finishing), their records, and answers JustAdData with the
 * totals. Its timers are the split-out pieces MainTimerJob, FinalityTimerCollector,
 * SuspectAwaitConfirmationCollector, UncertainDropInCollector and the double-check interrupt.
 */
@UnstableApi
class TransitionManager(var startedAtMillis: Long, private val transitionListener: PlayerActivity.TransitionManagerListener?) :
    Actor {

    /**
     * Throws only when read, so a manager built with a null listener fails at the first false
     * alarm or hard finish during a transition.
     */
    val listener: PlayerActivity.TransitionManagerListener get() = transitionListener!!
    /**
     * Holds the current state's handler; become replaces it, and receive passes every message to
     * whichever handler is current.
     */
    val behavior: Behavior = Behavior()
    /**
     * Each timer is launched in a new CoroutineScope on this dispatcher, not tied to the actor, so
     * its Job field is the only handle for cancelling it.
     */
    val scheduler: CoroutineDispatcher = Dispatchers.Default
    // After the main timer: ask for a respite of respiteMillis rather than a long check.
    var autoRespite: Boolean = true
    var respiteMillis: Long = 30000L
    /**
     * These five jobs are cancelled before each restart and all together on Stopping.
     */
    var mainTimer: Job? = null
    var finalityTimer: Job? = null
    var suspectTimer: Job? = null
    var uncertainDropInTimer: Job? = null
    var doubleCheckTimer: Job? = null
    // every transition's rows, shared by each transition in turn
    val transitionRecords: MutableList<TransitionRecordRow> = mutableListOf()

    /**
     * Starts with no active transition, on a NotStarted transition that writes to
     * transitionRecords, so summary sees the rows of every later transition too.
     */
    init {
        Timber.d("TransitionManager initializes")
        val transition = Transition(NotStarted)
        transition.records = transitionRecords
        behavior.become(noActiveTransitionHandler(this, transition))
    }

    /**
     * Lifecycle messages are only logged and JustAdData is answered here; afterwards the message,
     * whatever it is, still goes on to the current behaviour.
     */
    override suspend fun Context.receive(msg: Any) {
        when (msg) {
            is Restarting -> Timber.d("Restarting actor via $msg as ${self.id}")
            is Started -> Timber.d("started actor via $msg")
            is Stopping -> {
                Timber.d("stopping actor")
                // Cancelling here keeps any timer collector from firing after the actor stops.
                listOf(mainTimer, finalityTimer, suspectTimer, uncertainDropInTimer, doubleCheckTimer).forEach { it?.cancel() }
            }
            is Stopped -> Timber.d("actor stopped")
            is Failure -> Timber.d("actor failed ${msg.reason}")
            is Protos.Terminated -> Timber.d("actor Terminated ${msg.whoOrBuilder}")
            is JustAdData -> respond(summary())
        }
        behavior.receive(this, msg)
    }

    // endless sequence of ticks, each one delayed by the given period; callers cancel after the first
    fun tickFlow(period: Long): Flow<Int> = (0..Int.MAX_VALUE).asSequence().asFlow().onEach { delay(period) }

    // a timer whose collector gets the timer's scope, to cancel it on its first tick
    private fun timer(millis: Long, collector: (CoroutineScope) -> FlowCollector<Int>): Job =
        CoroutineScope(scheduler).launch { tickFlow(millis).collect(collector(this)) }

    // the transition after this one, with the same rows
    private fun next(transition: Transition) = Transition(NotStarted).also { it.records = transition.records }

    // a row of ages in whole seconds: since this actor started, and at the transition's start
    private fun addRow(transition: Transition, now: Long, trigger: TransitionTrigger, point: TransitionPoint) {
        // For example, with startedAtMillis 1000, now 91500 and transition.startTime 31000, age is
        // 90 and the second value is 90 - 60 = 30, the actor's age when the transition began.
        val age = ((now - startedAtMillis) / 1000).toInt()
        transition.records.add(
            TransitionRecordRow(age, age - ((now - transition.startTime) / 1000).toInt(), TransitionPerspective.SYSTEM, trigger, point)
        )
    }

    /** Auto and manual starts, and the minutes spent in transitions since this actor started. */
    private fun summary(): TransitionSummaryTotal {
        // Only BEGIN rows count as starts; extension rows use NORMAL or OVER, so they are not
        // counted.
        val begins = transitionRecords.filter { it.whileStateWas == TransitionPoint.BEGIN }
        // each end row (escape or false alarm) closes the transition begun by the BEGIN row before it
        var seconds = 0
        var begin: TransitionRecordRow? = null
        // Example: BEGIN at age 100, an AUTODETECT NORMAL row at 130 (ignored), then LIGHTESCAPE
        // at 220 adds 120 seconds. An end row with no open BEGIN adds nothing, a later BEGIN
        // replaces an unclosed one, and 119 seconds give 0 minutes.
        for (row in transitionRecords) {
            if (row.whileStateWas == TransitionPoint.BEGIN) {
                begin = row
            } else if (begin != null && row.triggerType in ENDS) {
                seconds += row.absoluteStreamAge - begin.absoluteStreamAge
                begin = null
            }
        }
        return TransitionSummaryTotal(
            begins.count { it.triggerType == TransitionTrigger.AUTODETECT },
            begins.count { it.triggerType == TransitionTrigger.MANUALDETECT },
            seconds / 60
        )
    }

    // the main timer runs timeoutMillis from now; then the transition is finishing
    private fun startMainTimer(transition: Transition, now: Long, timeoutMillis: Long) {
        // Both timers are cancelled first, so an extension restarts the countdown from now rather
        // than running a second one.
        mainTimer?.cancel()
        doubleCheckTimer?.cancel()
        transition.endTime = now + timeoutMillis
        mainTimer = CoroutineScope(scheduler).launch {
            MainTimerJob(this@TransitionManager, timeoutMillis, transition, now, timeoutMillis).run(this)
        }
        // The double check fires halfway: with timeoutMillis 60000, endTime is now + 60000 and the
        // interrupt timer gets 30000.
        doubleCheckTimer = CoroutineScope(scheduler).launch(block = doubleCheckInterruptTimer(this, timeoutMillis / 2, transition, timeoutMillis))
    }

    /** Ends the finishing transition after min(finalityMillis, maxMillis); its timer started at [startMillis]. */
    fun scheduleFinalityTimer(transition: Transition, startMillis: Long, finalityMillis: Long, maxMillis: Long) {
        finalityTimer?.cancel()
        // With finalityMillis 58000 and maxMillis 20000 the transition ends after 20 s.
        val delayMillis = minOf(finalityMillis, maxMillis)
        // The collector gets an absolute deadline, computed when the timer is scheduled.
        finalityTimer = timer(delayMillis) { FinalityTimerCollector(transition, System.currentTimeMillis() + delayMillis, this@TransitionManager, startMillis, it) }
    }

    /**
     * The BEGIN row written here is what summary counts as an auto or manual start, and what a
     * later end row closes.
     */
    private fun begin(context: Context, transition: Transition, now: Long, msg: Triggered) {
        transition.state = TransitionInProgress
        transition.startTime = now
        transition.triggerTime = now
        transition.manualTrigger = msg.forced
        transition.primaryRoomName = msg.room
        addRow(transition, now, if (msg.forced) TransitionTrigger.MANUALDETECT else TransitionTrigger.AUTODETECT, TransitionPoint.BEGIN)
        startMainTimer(transition, now, msg.delayMillis)
        // The behaviour changes last, so later messages go to the in-progress handler with this
        // start time.
        behavior.become(beginAdDetectHandler(this, now, transition))
    }

    /**
     * Handles messages while no transition runs; a message not matched below is ignored.
     */
    suspend fun noActiveTransition(context: Context, transition: Transition, previous: Transition?) {
        val now = System.currentTimeMillis()
        when (val msg = context.message) {
            is Triggered -> {
                Timber.d("Triggered during no active transition, room ${msg.room}")
                // A drop-in timer set while the previous transition was finishing must not run on
                // into this new one.
                uncertainDropInTimer?.cancel()
                begin(context, transition, now, msg)
            }
            is AdDetected -> {
                // a suspected advert: flagged ones become a hard start when the suspect timer runs
                // out, the others a false alarm
                Timber.d("AdDetected ${msg.level} during no active transition")
                transition.state = SuspectedAdvert
                suspectTimer?.cancel()
                // After SUSPECT_MILLIS (8 s) the collector decides, with the timestamp of the
                // advert detection.
                suspectTimer = timer(SUSPECT_MILLIS) {
                    SuspectAwaitConfirmationCollector(transition, !msg.flagged, context, this@TransitionManager, msg.timestamp, it)
                }
            }
            is FalseAlarm -> {
                Timber.d("false alarm while no active transition")
                transition.state = NotStarted
                // No BEGIN row precedes this row, so summary adds no time for it.
                addRow(transition, now, TransitionTrigger.FALSEALARM, TransitionPoint.NORMAL)
            }
            is HardFinish -> Timber.d("HardFinish while no active transition")
        }
    }

    /**
     * Handles messages while a transition is in progress since startMillis.
     */
    suspend fun startAdDetect(context: Context, startMillis: Long, transition: Transition) {
        val now = System.currentTimeMillis()
        when (val msg = context.message) {
            is Triggered -> {
                Timber.d("Triggered during transition begun at $startMillis, extending by ${msg.delayMillis}")
                addRow(transition, now, TransitionTrigger.AUTODETECT, TransitionPoint.NORMAL)
                // An extension, e.g. delayMillis 45000, moves endTime to now + 45000; the
                // transition keeps its original startTime.
                startMainTimer(transition, now, msg.delayMillis)
            }
            is FalseAlarm -> {
                mainTimer?.cancel()
                doubleCheckTimer?.cancel()
                // This FALSEALARM row closes the BEGIN row in summary, so the time up to now
                // counts.
                addRow(transition, now, TransitionTrigger.FALSEALARM, TransitionPoint.NORMAL)
                transition.endTime = now
                transition.state = Finished
                listener.onSoftTransitionEnd()
                // The next transition starts NotStarted but keeps appending to the same records.
                behavior.become(transitionInProgressSwitchHandler(this, next(transition), transition))
            }
            is HardFinish -> {
                mainTimer?.cancel()
                doubleCheckTimer?.cancel()
                transition.endTime = now
                listener.onMainTimerStopped()
                addRow(transition, now, if (msg.finished) TransitionTrigger.FORCEDESCAPE else TransitionTrigger.LIGHTESCAPE, TransitionPoint.NORMAL)
                // A finished escape ends at once; a light escape waits in Finishing for
                // FINALITY_MILLIS, in case the advert resumes.
                if (msg.finished) {
                    transition.state = Finished
                    behavior.become(transitionInProgressSwitchHandler(this, next(transition), transition))
                } else {
                    transition.state = Finishing
                    scheduleFinalityTimer(transition, startMillis, FINALITY_MILLIS, FINALITY_MILLIS)
                    // The finishing behaviour keeps the original startMillis, so a resumed
                    // transition reports its first start.
                    behavior.become { with(FinishingBehavior(this@TransitionManager, startMillis, transition)) { invoke() } }
                }
            }
        }
    }

    /**
     * Handles messages during the grace period after a light escape.
     */
    suspend fun finishing(context: Context, startMillis: Long, transition: Transition) {
        val now = System.currentTimeMillis()
        when (val msg = context.message) {
            is Triggered -> {
                // the advert goes on: back to the transition in progress
                Timber.d("Triggered while finishing, back in progress for ${msg.delayMillis}")
                finalityTimer?.cancel()
                transition.state = TransitionInProgress
                // An OVER row is not a BEGIN; the escape row before it already closed the BEGIN,
                // so summary adds no time for the resumed stretch.
                addRow(transition, now, TransitionTrigger.AUTODETECT, TransitionPoint.OVER)
                startMainTimer(transition, now, msg.delayMillis)
                behavior.become(finishingAdDetectHandler(this, now, transition))
            }
            is AdDetected -> {
                // an uncertain drop-in while finishing: the soft transition ends after a while
                uncertainDropInTimer?.cancel()
                // Each new drop-in restarts the 8 s wait.
                uncertainDropInTimer = timer(SUSPECT_MILLIS) { UncertainDropInCollector(transition, this@TransitionManager, it) }
            }
            is HardFinish -> {
                finalityTimer?.cancel()
                transition.state = Finished
                addRow(transition, now, if (msg.finished) TransitionTrigger.FORCEDESCAPE else TransitionTrigger.LIGHTESCAPE, TransitionPoint.NORMAL)
                // The next transition shares the records, as after any other end.
                behavior.become(finishingSwitchHandler(this, next(transition), transition))
            }
        }
    }

    companion object {
        /**
         * 58 s of grace after a light escape before the transition is final.
         */
        const val FINALITY_MILLIS = 58000L
        /**
         * 8 s, used both for the suspected advert wait and the drop-in wait while finishing.
         */
        const val SUSPECT_MILLIS = 8000L
        /**
         * The triggers whose rows close an open BEGIN when summary adds up transition time.
         */
        val ENDS = setOf(TransitionTrigger.LIGHTESCAPE, TransitionTrigger.FORCEDESCAPE, TransitionTrigger.FALSEALARM)
    }
}
