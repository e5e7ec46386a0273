/*
 * Handles the main timer's tick once a mute is under way. It stops the timer scope and works out
 * how long finishing should last. Depending on the logo detection flags, it notifies that the mute
 * started and starts the pre-finishing timer. It then starts the finality timer and moves both the
 * transition and the actor behavior into finishing. The transition's transitionAge acts as a
 * shared deadline: it is pushed forward here when already past, and the time left until it becomes
 * the finishing length.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.PlayerActivity
import com.dradario.relaxoplayer.RelaxHelpers
import com.dradario.relaxoplayer.models.Finishing
import com.dradario.relaxoplayer.models.Transition
import com.dradario.relaxoplayer.models.VolumeOperatingMode

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

class MuteCollector(
    private val scope: CoroutineScope,
    private val transition: Transition,
    private val gentleTimeRef: Ref.LongRef,
    private val lastLengthRef: Ref.LongRef,
    private val timeMillis: Long,
    private val manager: VolumeManager,
    private val timeoutMillis: Long
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        scope.cancel()
        Timber.d("cancel main timer first to avoid any loopage from small timeout values!")
        val currentTime = System.currentTimeMillis()
        // A deadline already in the past is reset to gentleTimeRef's value after now; a gentle
        // time of 30000 then gives finishingToGo 30000 on the next line.
        if (currentTime > transition.transitionAge) {
            transition.transitionAge = gentleTimeRef.element + currentTime
        }
        var finishingToGo = transition.transitionAge - currentTime
        Timber.d(
            RelaxHelpers.logAndConcatLong(
                "gentleTime ${lastLengthRef.element}", arrayOf(),
                "naturally finishing ",
                finishingToGo
            )
        )
        // Out-of-range lengths are replaced: a value of at most 25000, or at least 45000 plus
        // timerLength, becomes 53000 if above 53000, else 45000. For example, 20000 becomes 45000,
        // and 60000 with timerLength 10000 becomes 53000.
        if (finishingToGo <= 25000 || finishingToGo >= 45000 + transition.timerLength) {
            finishingToGo = if (finishingToGo > 53000) {
                53000
            } else {
                45000
            }
        }
        Timber.d("finishingToGo $finishingToGo")
        // Seconds between timeMillis and the last alternate logo time, truncated; a gap of 39999
        // ms gives 39, which still counts as recent.
        val logoDetectedRecentlySecsAgo = (timeMillis - PlayerActivity.alternateLogoTimeMillis) / 1000
        Timber.d("logoDetectedRecentlySecsAgo $logoDetectedRecentlySecsAgo")
        // Unmuting is skipped only when an active, non-pending logo match was seen 40s or more ago
        if (PlayerActivity.logoMatchPending || !PlayerActivity.logoMatchActive || logoDetectedRecentlySecsAgo < 40) {
            when {
                transition.operatingMode == VolumeOperatingMode.DEFAULTOPTIN -> {
                    Timber.d("DEFAULTOPTIN MODE IS NOTICED AS ENGAGED")
                    manager.vManagerListener.notifyMuteStarted()
                    // A lastLengthRef value of zero is passed as null, not 0, to
                    // startPreFinishingTimerDefault.
                    if (lastLengthRef.element == 0L) {
                        manager.startPreFinishingTimerDefault(
                            transition,
                            timeMillis,
                            timeoutMillis,
                            null
                        )
                    } else {
                        manager.startPreFinishingTimerDefault(
                            transition,
                            timeMillis,
                            timeoutMillis,
                            lastLengthRef.element
                        )
                    }
                }
                else -> {
                    manager.vManagerListener.notifyMuteStarted()
                    if (lastLengthRef.element == 0L) {
                        manager.startPreFinishingTimerDefault(
                            transition,
                            timeMillis,
                            timeoutMillis,
                            null
                        )
                    } else {
                        manager.startPreFinishingTimerDefault(
                            transition,
                            timeMillis,
                            timeoutMillis,
                            lastLengthRef.element
                        )
                    }
                }
            }
        } else {
            Timber.e("not unmuting at all because no logo was detected1")
        }
        // Runs whichever logo branch was taken, using the possibly replaced finishingToGo as its
        // length.
        manager.startFinalityTimer(timeMillis, transition, timeoutMillis, finishingToGo)
        transition.state = Finishing
        // Replaces the actor behavior with one that passes its receiving Context to
        // manager.finishing, together with this tick's time and transition.
        manager.behavior.become {
            manager.finishing(
                this,
                timeMillis,
                transition
            )
        }
    }
}
