/*
 * Runs four LogoDetectionStatus requests in parallel, one per actor, each tagged INFRACTION, and
 * records the given infraction kind in shared refs when any returned score exceeds 100. The caller
 * sets scope, then invokes to get the launched Job; results land in infractionId and
 * forAnyInfraction rather than in a return value.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors

import com.dradario.relaxoplayer.models.DetectionReason
import com.dradario.relaxoplayer.models.LogoDetectionStatus

import java.time.Duration

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

import org.bytedeco.opencv.opencv_core.Mat

import timber.log.Timber

/**
 * pids and each of the three frame arrays need at least four entries; index i of each array forms
 * the i-th request.
 */
private class FastInfractionCheckScope(
    private val infractionKind: Int,
    private val pids: Array<Protos.PID>,
    private val infractionId : Ref.IntRef,
    private val forAnyInfraction : Ref.BooleanRef,
    private val frames : Triple<Array<Mat>, IntArray, Array<Mat>>,
) {
    /**
     * Must be assigned before invoke(), or reading it throws UninitializedPropertyAccessException.
     */
    lateinit var scope: CoroutineScope
    operator fun invoke(): Job {
        return scope.launch(Dispatchers.IO) {
            var ps = intArrayOf(0, 0, 0, 0)
            Timber.d("getting LogoDetectionStatuses for the infractious $infractionKind : ${pids[1].id}")
            suspend fun deferredResultsSecondGroup1() = Actors.requestAwait<Int>(pids[0], LogoDetectionStatus(frames.first[0],
                frames.third[0], frames.second[0], true, DetectionReason.INFRACTION), Duration.ofMillis(3250L))
            suspend fun deferredResultsSecondGroup2() = Actors.requestAwait<Int>(pids[1], LogoDetectionStatus(frames.first[1],
                frames.third[1], frames.second[1], true, DetectionReason.INFRACTION), Duration.ofMillis(3250L))
            suspend fun deferredResultsSecondGroup3() = Actors.requestAwait<Int>(pids[2], LogoDetectionStatus(frames.first[2],
                frames.third[2], frames.second[2], true, DetectionReason.INFRACTION), Duration.ofMillis(3250L))
            suspend fun deferredResultsSecondGroup4() = Actors.requestAwait<Int>(pids[3], LogoDetectionStatus(frames.first[3],
                frames.third[3], frames.second[3], true, DetectionReason.INFRACTION), Duration.ofMillis(3250L))
            // Each request gets its own async child, so the four wait concurrently, each up to
            // 3250 ms, rather than one after another.
            val awaitAll = listOf(::deferredResultsSecondGroup1, ::deferredResultsSecondGroup2,
                ::deferredResultsSecondGroup3, ::deferredResultsSecondGroup4)
                .map { async { it() } }
                .awaitAll()

            ps[0] = awaitAll[0].get() as Int
            ps[1] = awaitAll[1].get() as Int
            ps[2] = awaitAll[2].get() as Int
            ps[3] = awaitAll[3].get() as Int
            ps.forEachIndexed { index, it ->
                Timber.d("determine infraction store set scores for $infractionKind [] $index: $it")
                // Strictly above 100: scores [40, 120, 90, 100] set the refs once through index 1,
                // while a score of exactly 100 would not; the refs are never cleared here.
                if (it > 100) {
                    infractionId.element = infractionKind
                    forAnyInfraction.element = true
                }
            }
        }
    }
}
