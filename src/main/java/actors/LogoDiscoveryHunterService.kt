package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors
import com.dradario.relaxoplayer.models.DetectionReason
import com.dradario.relaxoplayer.models.GatherTemplate
import com.dradario.relaxoplayer.models.LogoDetectionStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.bytedeco.opencv.opencv_core.Mat
import timber.log.Timber
import java.time.Duration

class LogoDiscoveryHunterService {

    /**
     * Gathers the four quadrant templates, then asks the final answer actors to force check each quadrant.
     */
    private suspend fun doubleCheckTumorToInfractionsDontMatchOriginalSourceTemplatesBuilt(
        templatePids: Array<Protos.PID>,
        finalAnswerPids: Array<Protos.PID>?
    ): IntArray {
        // Placeholders only: all four slots are overwritten once every template request succeeds.
        var templates = Array(4) { Mat() }
        var quadrantAnswers = IntArray(4)
        coroutineScope {
            launch(Dispatchers.IO) {
                // All four requests run at once, so the wait is about 3250 ms in total rather than
                // 4 × 3250. templatePids needs at least four entries.
                val deferredResultsTumorGroup = listOf(
                    async { Actors.requestAwait<Mat>(templatePids[0], GatherTemplate, Duration.ofMillis(3250)) },
                    async { Actors.requestAwait<Mat>(templatePids[1], GatherTemplate, Duration.ofMillis(3250)) },
                    async { Actors.requestAwait<Mat>(templatePids[2], GatherTemplate, Duration.ofMillis(3250)) },
                    async { Actors.requestAwait<Mat>(templatePids[3], GatherTemplate, Duration.ofMillis(3250)) }
                )
                Timber.d("awaiting templates for doublechecktumor")
                // awaitAll fails as soon as any request fails and cancels the rest, so the error
                // is thrown out of this function.
                val templateResults = deferredResultsTumorGroup.awaitAll()
                templates[0] = templateResults[0].get()
                templates[1] = templateResults[1].get()
                templates[2] = templateResults[2].get()
                templates[3] = templateResults[3].get()

                // With no final-answer actors the answers stay zero, but the templates are still
                // gathered.
                if (finalAnswerPids == null) return@launch

                // Quadrant i's template goes to finalAnswerPids[i], so both arrays must use the
                // same quadrant order.
                val deferredResultsFinalAnswerGroup = listOf(
                    async { Actors.requestAwait<Int>(finalAnswerPids[0], templates[0], Duration.ofMillis(3250)) },
                    async { Actors.requestAwait<Int>(finalAnswerPids[1], templates[1], Duration.ofMillis(3250)) },
                    async { Actors.requestAwait<Int>(finalAnswerPids[2], templates[2], Duration.ofMillis(3250)) },
                    async { Actors.requestAwait<Int>(finalAnswerPids[3], templates[3], Duration.ofMillis(3250)) }
                )
                Timber.d("awaiting forcechecks of all quadrants for doublechecktumor")
                val forcings = deferredResultsFinalAnswerGroup.awaitAll()
                quadrantAnswers[0] = forcings[0].get()
                quadrantAnswers[1] = forcings[1].get()
                quadrantAnswers[2] = forcings[2].get()
                quadrantAnswers[3] = forcings[3].get()
            }
        }
        // coroutineScope does not return until the launched child finishes, so this reads the
        // final answers. With null finalAnswerPids it returns {0, 0, 0, 0}.
        return quadrantAnswers
    }

    private suspend fun fastInfractionCheck(
        secondGroup: Triple<Array<Protos.PID>, Triple<Array<Mat>, IntArray, Array<Mat>>, DetectionReason>
    ): Int {
        val (pids, forcings, reason) = secondGroup
        var answeredCount = 0
        coroutineScope {
            launch {
                val deferredResultsSecondGroup = secondGroupAnswers(pids, forcings, reason)
                // When awaitAll completes, its size is always 3. A failed request throws instead
                // of lowering the count.
                answeredCount = deferredResultsSecondGroup.awaitAll().size
            }
        }
        return answeredCount
    }

    private fun CoroutineScope.secondGroupAnswers(
        pids: Array<Protos.PID>,
        forcings: Triple<Array<Mat>, IntArray, Array<Mat>>,
        reason: DetectionReason
    ): List<Deferred<Any?>> {
        val secondDispatchJobs = mutableListOf<Deferred<Any?>>()
        // Only indices 0–2 are sent, so pids and each array in forcings need at least three
        // entries.
        for (i in 0 until 3) {
            val deferred = async<Any?> {
                val message = LogoDetectionStatus(
                    forcings.first[i],
                    forcings.third[i],
                    forcings.second[i],
                    true,
                    reason
                )
                Actors.requestAwait<Any>(
                    pids[i],
                    message,
                    Duration.ofMillis(3250)
                )
            }
            secondDispatchJobs.add(deferred)
        }
        return secondDispatchJobs
    }
}
