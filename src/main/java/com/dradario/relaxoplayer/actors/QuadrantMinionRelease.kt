/*
 * Runs one actor per foundation corner that turns camera frames into edge images and scores them
 * against logo templates by template matching. Each message goes first to answerHunterRequest and
 * otherwise to whichever of four handlers behavior currently holds. noWind accepts a first frame
 * and breakWind a second, provided they pass a brightness gate. windy scores frames against
 * server-supplied edge and template mats and records the accepted ones, and gale scores frames
 * against the best recorded template. Seeding from a stored mat jumps from noWind straight to
 * gale, and poor windy results call reset() and return to noWind. All handlers share the template,
 * score and edge lists held in fields, and the raw scores all come from crackAndMunchMatching on
 * edges built by enhanceContrast and simpleCanny.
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

import android.graphics.Bitmap
import android.os.Environment

import androidx.media3.common.util.UnstableApi

import com.dradario.relaxoplayer.models.AmIWindy
import com.dradario.relaxoplayer.models.EnableLogoContourSplit
import com.dradario.relaxoplayer.models.EnableMaxLeniency
import com.dradario.relaxoplayer.models.EnableRefusalOfBleaching
import com.dradario.relaxoplayer.models.ForceCheckLogoMatch
import com.dradario.relaxoplayer.models.ForceSeedPopulateWithDBMat
import com.dradario.relaxoplayer.models.GatherAllMatsForServer
import com.dradario.relaxoplayer.models.GatherLastEdge
import com.dradario.relaxoplayer.models.GatherLastXY
import com.dradario.relaxoplayer.models.GatherTemplate
import com.dradario.relaxoplayer.models.LogoDetectionStatus
import com.dradario.relaxoplayer.models.LogoDetectionStatusServerPush
import com.dradario.relaxoplayer.models.MinionSpitsBack
import com.dradario.relaxoplayer.models.RunningWellAverage
import com.dradario.relaxoplayer.models.SetNoTemplateCropping

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.bytedeco.javacpp.DoublePointer
import org.bytedeco.javacpp.indexer.FloatIndexer
import org.bytedeco.javacpp.indexer.Indexer
import org.bytedeco.javacv.AndroidFrameConverter
import org.bytedeco.javacv.OpenCVFrameConverter
import org.bytedeco.opencv.global.opencv_core
import org.bytedeco.opencv.global.opencv_imgproc
import org.bytedeco.opencv.opencv_core.Mat
import org.bytedeco.opencv.opencv_core.MatVector
import org.bytedeco.opencv.opencv_core.Point
import org.bytedeco.opencv.opencv_core.Rect
import org.bytedeco.opencv.opencv_core.Scalar
import org.bytedeco.opencv.opencv_core.Size

import timber.log.Timber

import kotlin.random.Random

/**
 * Actor that gathers and scores logo edge templates for one foundation corner.
 *
 * @param chanName channel name, used for logging
 * @param corner designated foundation corner
 */
@UnstableApi
class QuadrantMinionRelease(chanName: String, val corner: Int) : Actor {
    /**
     * Number of frames accepted into templates. windyAssess tests it for counter == 2 and counter
     * > 3, and saveJpeg uses counter % 6 as the file slot.
     */
    private var counter = 0
    /**
     * Counts consecutive frames refused as too bright. Once it passes the state's limit, a looser
     * brightness cap applies; any accepted frame sets it back to 0.
     */
    private var overbrightCounter = 0
    /**
     * When true, simpleCanny uses a Canny aperture of 7 instead of 5. windyAssess sets it for
     * low-scoring frames, and noWind clears it on its next frame.
     */
    private var thickLines = false
    /**
     * Gale frames since windyAssess last accepted a frame. When it is 0, gale may replace
     * bestTemplate. attempts % 3 picks which masked edge becomes lastEdge.
     */
    private var attempts = 0
    /**
     * Once set by EnableMaxLeniency, nothing in this class clears it; reset() leaves it as well.
     * It lets bright frames through the gates and widens the windy acceptance rule.
     */
    private var maxLeniency = false
    /**
     * Set when the ServerPush gale switches to contourBest. After that, maxLeniency alone no
     * longer forces the first discovery template.
     */
    private var contourSplitUsed = false
    /**
     * Set when a contour-split quick check scores 150 or less. It stops the ServerPush gale from
     * using contourBest.
     */
    private var pointsTooSmall = false
    /**
     * Enables contour splitting in doBoundingGatherData and the contour reassessment in
     * windyAssess.
     */
    private var logoContourSplit = false
    /**
     * Raw grey frames from accepted frames. windyAssess trims it to the newest six.
     */
    private var edgeHistory = ArrayList<Mat>()
    /**
     * Colour source frames from the frames accepted in noWind and breakWind.
     */
    private var templateHistory = ArrayList<Mat>()
    /**
     * Processed edge images from enhanceContrast, kept in arrival order. windyAssess caps it at
     * six, and it is the fallback template when no discovery template exists.
     */
    private var templates = ArrayList<Mat>()
    private var extraEdges = ArrayList<Mat>()
    /**
     * Server mask mats stored next to each accepted windy frame, capped at six. They go out in
     * MinionSpitsBack.
     */
    private var pendingEdges = ArrayList<Mat>()
    private var contourMats = ArrayList<Mat>()
    /**
     * Server templates for accepted windy frames, or a seeded database template. They sit in
     * parallel with scores, so scores[i] belongs to discoveryTemplates[i] when both are trimmed
     * together.
     */
    private var discoveryTemplates = ArrayList<Mat>()
    /**
     * Drawings of the edge made during contour analysis, capped at six. windy hands out the first
     * one for GatherLastEdge.
     */
    private var splitEdges = ArrayList<Mat>()
    /**
     * One masked template per tiny contour of the latest split. The list is cleared at the start
     * of each split.
     */
    private var contourTemplates = ArrayList<Mat>()
    /**
     * Assessments of accepted frames, capped at six. Their average is the reference for gale
     * thresholds, fake points and finishGale's flag.
     */
    private var scores = ArrayList<Int>()
    private val behavior = Behavior()
    /**
     * Square kernel side for the tiny-contour dilation. doBoundingGatherData adjusts it to the
     * contour count it finds.
     */
    private var dilateSize = 4
    /**
     * Chooses between the cropped half-height template region and the fuller region in
     * crackAndMunchMatching.
     */
    private var croppedTemplate = true
    /**
     * Bounding box of the largest large contour, stored as x, y, height, width. It keeps this
     * initial array until doBoundingGatherData or a seed writes one.
     */
    private var lastXY = intArrayOf(-2, -1, -1, -1)
    /**
     * Edge handed out for GatherLastEdge. gale rotates it between three masked variants, and
     * windyAssess sets it to the server edge.
     */
    private var lastEdge = Mat()
    /**
     * Template masked to the chosen side contour. When it is non-empty, gale prefers it on the
     * first frame after an accept.
     */
    private var contourBest = Mat()
    /**
     * Template gale masks incoming edges with. It is set by seeding or by gale's own first-frame
     * choices.
     */
    private var bestTemplate = Mat()
    /**
     * Gale assessments that beat the score average, or that fall on phase 1, capped at six.
     * RunningWellAverage derives a new threshold from them and then clears them.
     */
    private var recentScores = ArrayList<Int>()

    init {
        Timber.d("quadrantMinion for $chanName on $corner initializes")
        // The actor starts in noWind, so the first frames go through the foundation brightness
        // gate.
        behavior.become { noWind(this) }
    }

    /**
     * Second-frame state, entered after noWind accepts a frame. A further accepted frame moves it
     * to windy; a refused one stays here and replies -1.
     */
    private suspend fun breakWind(context: Context) {
        System.currentTimeMillis()
        when (context.message) {
            is SetNoTemplateCropping -> {
                // Dropping cropping makes crackAndMunchMatching match with fullRect instead of the
                // corner's half-height rect, from now until reset() sets it back.
                croppedTemplate = false
            }
            is ForceCheckLogoMatch -> {
                Timber.d("ForceCheckLogoMatch as breakWind, dummy operation")
                val edge = (context.message as ForceCheckLogoMatch).edge
                val mat = this.templates.first()
                // Only one accepted frame exists at this point, so the edge is matched against
                // that first processed template.
                val amount = crackAndMunchMatching(edge, mat)
                Timber.d("dummy match amount: $amount")
                context.respond(amount)
            }
            is GatherLastEdge -> {
                Timber.d("GatherLastEdge as breakWind")
                // lastEdge may still hold a mat from before a reset, because reset() does not
                // clear it.
                if (templates.isNotEmpty()) {
                    context.respond(templates.first())
                } else {
                    context.respond(this.lastEdge)
                }
            }
            is EnableMaxLeniency -> {
                maxLeniency = true
            }
            is GatherTemplate -> {
                Timber.d("GatherTemplate as breakWind")
                context.respond(this.templates.first())
            }
            is GatherAllMatsForServer -> {
                Timber.d("GatherAllMatsForServer as breakWind")
                val bwSource = (context.message as GatherAllMatsForServer).bwSource
                val source = (context.message as GatherAllMatsForServer).source
                val brightness = (context.message as GatherAllMatsForServer).brightness
                // The frame is processed only for the reply; nothing is stored, and the flag is
                // always false in this state.
                val processed = enhanceContrast(brightness, bwSource, source)
                context.respond(
                    MinionSpitsBack(
                        processed,
                        templates,
                        this.pendingEdges,
                        false
                    )
                )
            }
            is LogoDetectionStatusServerPush -> {
                Timber.d("LogoDetectionStatusServerPush as breakWind")
                val bwSource = (context.message as LogoDetectionStatusServerPush).bwSource
                val source = (context.message as LogoDetectionStatusServerPush).source
                val brightness = (context.message as LogoDetectionStatusServerPush).brightness
                // Looser than noWind. Brightness under 160 passes; under 200 passes once two or
                // more frames have been refused in a row; anything else passes on a coin flip or
                // under leniency. For example, brightness 190 with overbrightCounter 1 passes only
                // by the coin flip.
                if (brightness < 160 ||
                    (overbrightCounter > 1 && brightness < 200) ||
                    Random.nextBoolean() ||
                    maxLeniency
                ) {
                    // Raw frames go into the histories before enhanceContrast runs, because
                    // enhanceContrast applies CLAHE to bwSource in place.
                    this.edgeHistory.add(bwSource)
                    this.templateHistory.add(source)
                    val processed = enhanceContrast(brightness, bwSource, source)
                    this.templates.add(processed)
                    this.counter++
                    context.respond(0)
                    // The reply of 0 comes before the behavior switch, so the next message is
                    // handled by windy.
                    behavior.become { windy(this) }
                    overbrightCounter = 0
                } else {
                    // Refusal replies -1 here, unlike noWind's 0, and the state does not change.
                    overbrightCounter++
                    Timber.e("too bright to continue a foundation, overbrightCounter $overbrightCounter")
                    context.respond(-1)
                }
            }
            is LogoDetectionStatus -> {
                val bwSource = (context.message as LogoDetectionStatus).bwSource
                val source = (context.message as LogoDetectionStatus).source
                val brightness = (context.message as LogoDetectionStatus).brightness
                Timber.d("LogoDetectionStatus breakWind, croppedTemplated $croppedTemplate")
                // Same gate and same storing steps as the server push case above.
                if (brightness < 160 ||
                    (overbrightCounter > 1 && brightness < 200) ||
                    Random.nextBoolean() ||
                    maxLeniency
                ) {
                    this.edgeHistory.add(bwSource)
                    this.templateHistory.add(source)
                    val processed = enhanceContrast(brightness, bwSource, source)
                    this.templates.add(processed)
                    this.counter++
                    context.respond(0)
                    behavior.become { windy(this) }
                    overbrightCounter = 0
                } else {
                    overbrightCounter++
                    Timber.e("too bright to continue a foundation, overbrightCounter $overbrightCounter")
                    context.respond(-1)
                }
            }
        }
    }

    /**
     * Scores incoming edges against the best known template of this corner.
     *
     * @param context
     */
    private suspend fun gale(context: Context) {
        System.currentTimeMillis()
        when (context.message) {
            is SetNoTemplateCropping -> {
                croppedTemplate = false
            }
            is EnableRefusalOfBleaching -> {
                Timber.d("EnableRefusalOfBleaching as gale")
                // Only an enabled flag moves gale back to windy; a disabled one is ignored.
                if ((context.message as EnableRefusalOfBleaching).enabled) {
                    behavior.become { windy(this) }
                }
            }
            is ForceCheckLogoMatch -> {
                Timber.d("ForceCheckLogoMatch as gale")
                val edge = (context.message as ForceCheckLogoMatch).edge
                Timber.d("edgeSrc rows as gale : ${edge.rows()}")
                Timber.d("template rows as gale : ${discoveryTemplates.first().rows()}")
                // Matches against the oldest discovery template still held; older ones are dropped
                // whenever scores is trimmed in windyAssess.
                val result = crackAndMunchMatching(edge, discoveryTemplates.first())
                context.respond(result)
            }
            is EnableMaxLeniency -> {
                maxLeniency = true
            }
            is GatherTemplate -> {
                Timber.d("GatherTemplate as gale")
                context.respond(discoveryTemplates.first())
            }
            is GatherLastXY -> {
                context.respond(this.lastXY)
            }
            is AmIWindy -> {
                context.respond(false) //you might say im very flat but not blowing a gale
            }
            is GatherLastEdge -> {
                Timber.d("GatherLastEdge as gale")
                // Order of preference: a non-empty lastEdge, then the first processed template,
                // then the empty lastEdge.
                if (lastEdge.rows() != 0) {
                    context.respond(lastEdge)
                } else if (templates.isNotEmpty()) {
                    Timber.d("last edge was empty so giving fallback")
                    context.respond(templates.first())
                }
                else {
                    context.respond(lastEdge)
                }
            }
            is RunningWellAverage -> {
                // Derives a match threshold. It uses recentScores when their average beats the
                // overall average with more than two entries, or when more than five have built
                // up. Example: recentScores [200,300,400] with scores averaging 250 gives
                // removedBest [200,300] and a threshold of 250.0.
                if ((recentScores.average() > scores.average() &&
                            recentScores.size > 2) || recentScores.size > 5
                ) {
                    // filter drops every copy of the maximum, not just one.
                    val removedBest = recentScores.filter { it != recentScores.max() }
                    var potentialNewThresh = removedBest.average()
                    Timber.d("RunningWellAverage $potentialNewThresh")
                    // A low outlier pulls the threshold down. Example: recentScores
                    // [100,300,300,500] gives removedBest average 233.3 and a range of 77.8 to
                    // 116.7; 100 lies inside it, so the threshold becomes 100.
                    if (recentScores.min().toDouble() in (potentialNewThresh / 3) .. (potentialNewThresh / 2)) {
                        val lowest = recentScores.min().toDouble()
                        if (potentialNewThresh > lowest) {
                            potentialNewThresh = lowest
                        }
                    }

                    Timber.d("finalPotentialNewThresh $potentialNewThresh")
                    // Clearing here makes the next threshold come only from frames scored after
                    // this one.
                    recentScores.clear()
                    // A derived value of 150 or less is replaced by the plain score average. In
                    // the 100 example above, the reply is scores.average().
                    if (potentialNewThresh > 150.0) {
                        context.respond(potentialNewThresh)
                    } else {
                        context.respond(scores.average())
                    }
                } else {
                    Timber.d("RunningWellAverage uses simple average instead")
                    // Example: scores [180,240,240] gives removedBest [180] and a reply of 180.0.
                    // If all scores are equal, removedBest is empty, its average is NaN and fails
                    // the check.
                    val removedBest = scores.filter { it != scores.max() }
                    if (removedBest.average() > 150.0) {
                        context.respond(removedBest.average())
                    } else if (recentScores.average() > 150.0) {
                        context.respond(recentScores.average())
                    } else {
                        // Replies with the Int 150, while the branches above reply with Doubles.
                        context.respond(150)
                    }
                }
            }
            is GatherAllMatsForServer -> {
                Timber.d("GatherAllMatsForServer as gale (should never happen if discovered and points>50)")
                val bwSource = (context.message as GatherAllMatsForServer).bwSource
                val source = (context.message as GatherAllMatsForServer).source
                val brightness = (context.message as GatherAllMatsForServer).brightness
                val result = enhanceContrast(brightness, bwSource, source)
                // The frame is not scored; it is only packed with the stored lists for the server.
                finishGale(result, context)
            }
            is LogoDetectionStatusServerPush -> {
                Timber.d("LogoDetectionStatusServerPush as gale (used to should happen once - via isLogoDiscovered then after isLogoDetected bypass this)")
                val bwSource = (context.message as LogoDetectionStatusServerPush).bwSource
                val source = (context.message as LogoDetectionStatusServerPush).source
                val brightness = (context.message as LogoDetectionStatusServerPush).brightness
                val processed = enhanceContrast(brightness, bwSource, source)

                // Finds the index of the highest score. The strict > keeps the first of equal
                // maxima, and -2 remains only when no score exceeds -1, for example when scores is
                // empty.
                var bestHitter = -2
                var bestHitScore = -1
                this.scores.forEachIndexed { index, element ->
                    if (element > bestHitScore) {
                        bestHitScore = element
                        bestHitter = index
                    }
                }
                var bestMatch = bestTemplate
                // The coin flip matters only while the score average is below 150. An empty scores
                // list averages NaN, so unoptimised is then false.
                val unoptimised = Random.nextBoolean() && scores.average() < 150.0

                // Falls back to the first discovery template when bestTemplate has no usable
                // width, on an unoptimised coin flip, or under leniency before a contour split has
                // been used.
                if (bestTemplate.arrayWidth() < 2 ||
                    unoptimised ||
                    maxLeniency && !this.contourSplitUsed
                ) {
                    Timber.e("avoided empty first gale munch (wont work on first run), inadaquite split perhaps $unoptimised, leni $maxLeniency")
                    bestMatch = discoveryTemplates.first()
                    Timber.d("set best to check against")
                }
                // Only on the first gale frame after an accepted windy frame, and only when the
                // average is above 150, does the top-scoring discovery template become
                // bestTemplate.
                if (bestHitter >= 0 && attempts == 0 && scores.average() > 150.0) {
                    Timber.d("it's blowing a gale and we are using bestHitter from discovery: $bestHitter")
                    // The modulo keeps the index inside discoveryTemplates when scores is longer.
                    // Example: bestHitter 4 with three templates selects index 1.
                    bestMatch = discoveryTemplates[bestHitter % discoveryTemplates.size]
                    bestTemplate = bestMatch
                    Timber.d("set best to check against again ${bestHitter % discoveryTemplates.size}")
                }

                // A contour template overrides both choices on the first frame unless the quick
                // check was too small. Scores become [150,151], averaging 150.5, just above the
                // 150 thresholds used elsewhere.
                if (contourBest.arrayWidth() > 0 && attempts == 0 && !pointsTooSmall) {
                    Timber.e("got ourselves a better contour match, hold your horses!")
                    bestMatch = contourBest
                    bestTemplate = bestMatch
                    this.contourSplitUsed = true
                    scores.clear()
                    scores.add(150)
                    scores.add(151)
                }
                val dilatedBest = Mat()
                // The 1x1 structuring element leaves the template as it is. The AND below
                // therefore keeps processed pixels only where bestMatch is non-zero.
                opencv_imgproc.dilate(bestMatch, dilatedBest, opencv_imgproc.getStructuringElement(0, Size(1, 1)))
                val maskedEdge = Mat()
                val startMaskedEdge = Mat()
                // startMaskedEdge uses bestTemplate, which can differ from bestMatch after the
                // random or leniency fallback. The edge is then masked by one template and scored
                // against another.
                if (!bestTemplate.empty()) {
                    val dilatedStart = Mat()
                    Timber.d("using bestTemplateAtStart")
                    opencv_imgproc.dilate(bestTemplate, dilatedStart, opencv_imgproc.getStructuringElement(0, Size(1, 1)))
                    opencv_core.bitwise_and(processed, processed, startMaskedEdge, dilatedStart)
                    dilatedStart.close()
                } else {
                    Timber.e("template at start was no where to be seen, indicates it was never set on first gale")
                }
                opencv_core.bitwise_and(processed, processed, maskedEdge, dilatedBest)

                val assessment = crackAndMunchMatching(startMaskedEdge, bestMatch)
                // Example: attempts 4 gives phase 1, so the start-masked edge is kept; attempts 5
                // keeps the unmasked processed edge; attempts 6 keeps the bestMatch-masked edge.
                val phase = attempts % 3
                // rotates which edge variant is kept as the last edge
                lastEdge = if (phase == 1) startMaskedEdge else if (phase == 2) processed else maskedEdge
                attempts++
                if (assessment >= 0) {
                    // Scores above the average are kept, and so is every phase 1 frame. The list
                    // holds at most six, dropping the oldest first.
                    if (assessment > scores.average() || phase == 1) {
                        recentScores.add(assessment)
                        if (recentScores.size > 6) {
                            recentScores.removeFirst()
                        }
                    }
                    context.respond(assessment)
                    Timber.d("assessment for qd $corner is $assessment")
                } else {
                    // Both failure codes of crackAndMunchMatching, -1 and -2, are reported as -1.
                    context.respond(-1)
                }
            }
            is LogoDetectionStatus -> {
                val bwSource = (context.message as LogoDetectionStatus).bwSource
                val source = (context.message as LogoDetectionStatus).source
                val brightness = (context.message as LogoDetectionStatus).brightness
                // When set, the start-masked edge is dilated again before matching.
                val qualityDrop = (context.message as LogoDetectionStatus).qualityDrop
                val processed = enhanceContrast(brightness, bwSource, source)

                var bestHitter = -2
                var bestHitScore = -1
                this.scores.forEachIndexed { index, element ->
                    if (element > bestHitScore) {
                        bestHitScore = element
                        bestHitter = index
                    }
                }
                var bestMatch = bestTemplate
                val unoptimised = Random.nextBoolean() && scores.average() < 150.0

                // Unlike the server push case, leniency here always forces the first discovery
                // template, whatever contourSplitUsed says.
                if (bestTemplate.arrayWidth() < 2 || unoptimised || maxLeniency) {
                    Timber.e("avoided empty first gale munch (wont work on first run)")
                    bestMatch = discoveryTemplates.first()
                    Timber.d("set best to check against")
                }
                // No average check in this case, so any stored score makes the top discovery
                // template bestTemplate on the first frame.
                if (bestHitter >= 0 && attempts == 0) {
                    Timber.d("it's blowing a gale and we are using bestHitter from discovery: $bestHitter")
                    bestMatch = discoveryTemplates[bestHitter % discoveryTemplates.size]
                    bestTemplate = bestMatch
                    Timber.d("set best to check against again")
                }

                // This case ignores pointsTooSmall and does not set contourSplitUsed.
                if (contourBest.arrayWidth() > 0 && attempts == 0) {
                    Timber.e("got ourselves a better contour match, hold your horses!")
                    bestMatch = contourBest
                    bestTemplate = bestMatch
                    scores.clear()
                    scores.add(150)
                    scores.add(151)
                }
                val dilatedBest = Mat()
                opencv_imgproc.dilate(bestMatch, dilatedBest, opencv_imgproc.getStructuringElement(0, Size(1, 1)))
                val maskedEdge = Mat()
                val startMaskedEdge = Mat()
                if (!bestTemplate.empty()) {
                    val dilatedStart = Mat()
                    Timber.d("using bestTemplateAtStart")
                    opencv_imgproc.dilate(bestTemplate, dilatedStart, opencv_imgproc.getStructuringElement(0, Size(1, 1)))
                    opencv_core.bitwise_and(processed, processed, startMaskedEdge, dilatedStart)
                    dilatedStart.close()
                }
                opencv_core.bitwise_and(processed, processed, maskedEdge, dilatedBest)
                if (qualityDrop) {
                    Timber.d("drop in quality causes dilation on processed edge for easier matching")
                    opencv_imgproc.dilate(startMaskedEdge, startMaskedEdge, opencv_imgproc.getStructuringElement(0, Size(1, 1)))
                }

                val assessment = crackAndMunchMatching(startMaskedEdge, bestMatch)
                val phase = attempts % 3
                // rotates which edge variant is kept as the last edge
                lastEdge = if (phase == 1) startMaskedEdge else if (phase == 2) processed else maskedEdge
                attempts++
                if (assessment >= 0) {
                    // Uses >= where the server push case uses >, so a score equal to the average
                    // also enters recentScores.
                    if (assessment >= scores.average() || phase == 1) {
                        recentScores.add(assessment)
                        if (recentScores.size > 6) {
                            recentScores.removeFirst()
                        }
                    }
                    context.respond(assessment)
                    Timber.d("assessment for qd $corner is $assessment")
                } else {
                    context.respond(-1)
                }
            }
        }
    }

    /**
     * Packs the processed frame with the template and server-mask lists. The flag is true only
     * while the score average is below 150; an empty scores list gives NaN and so false.
     */
    private fun finishGale(
        result: Mat,
        context: Context
    ) {
        val m: MinionSpitsBack
        if (scores.average() < 150) {
            m = MinionSpitsBack(
                result,
                templates,
                this.pendingEdges,
                true
            )
        } else {
            m = MinionSpitsBack(
                result,
                templates,
                this.pendingEdges,
                false
            )
        }
        context.respond(m)
    }

    /**
     * Starting state. It gathers the first foundation frame, or takes a seeded database template
     * and goes straight to gale.
     */
    private suspend fun noWind(context: Context) {
        System.currentTimeMillis()
        when (context.message) {
            is SetNoTemplateCropping -> {
                croppedTemplate = false
            }
            is ForceCheckLogoMatch -> {
                Timber.d("ForceCheckLogoMatch as noWind, dummy operation to show exact match")
                val edge = (context.message as ForceCheckLogoMatch).edge
                // With nothing gathered yet, replies 0 instead of matching.
                if (templates.isEmpty()) {
                    context.respond(0)
                } else {
                    val amount = crackAndMunchMatching(edge, templates.first())
                    Timber.d("dummy match amount: $amount")
                    context.respond(amount)
                }
            }
            is ForceSeedPopulateWithDBMat -> {
                Timber.d("ForceSeedPopulateWithDBMat as noWind, become a gale")
                val template = (context.message as ForceSeedPopulateWithDBMat).template
                val score = (context.message as ForceSeedPopulateWithDBMat).score
                val xy = (context.message as ForceSeedPopulateWithDBMat).boundingRect
                // The seeded template becomes the first discovery template and bestTemplate, so
                // gale's first frame compares against it.
                discoveryTemplates.add(template)
                bestTemplate = template
                // lastXY keeps its current value when the seed has no bounding rect.
                if (xy != null) {
                    lastXY = xy
                }
                // The score goes into both lists, so RunningWellAverage and the gale thresholds
                // start from it.
                scores.add(score)
                recentScores.add(score)
                // Skips breakWind and windy; attempts is whatever it was before, which is 0 after
                // init or reset().
                behavior.become { gale(this) }
            }
            is GatherAllMatsForServer -> {
                Timber.d("GatherAllMatsForServer as noWind")
                // Nothing has been gathered in this state, so every part of the reply is null.
                context.respond(
                    MinionSpitsBack(
                        null,
                        null,
                        null,
                        false
                    )
                )
            }
            is LogoDetectionStatusServerPush -> {
                Timber.d("LogoDetectionStatusServerPush as no Wind")
                val bwSource = (context.message as LogoDetectionStatusServerPush).bwSource
                val source = (context.message as LogoDetectionStatusServerPush).source
                val brightness = (context.message as LogoDetectionStatusServerPush).brightness
                // Clearing thickLines makes a fresh foundation use the Canny aperture of 5 again
                // after a thick-line second chance.
                thickLines = false
                // Stricter than breakWind. Under 140 passes; under 180 passes only after three or
                // more refusals in a row; anything else needs the coin flip or leniency. Example:
                // brightness 150 with overbrightCounter 1 passes only by the coin flip.
                if (brightness < 140 ||
                    (overbrightCounter > 2 && brightness < 180) ||
                    Random.nextBoolean() ||
                    maxLeniency
                ) {
                    this.edgeHistory.add(bwSource)
                    this.templateHistory.add(source)
                    val processed = enhanceContrast(brightness, bwSource, source)
                    templates.add(processed)
                    this.counter++
                    context.respond(0)
                    // An accepted first frame moves to breakWind, which needs one more accepted
                    // frame before windy.
                    behavior.become { breakWind(this) }
                    overbrightCounter = 0
                } else {
                    overbrightCounter++
                    Timber.e("too bright to start a foundation on $corner when most logos are transparent and minions are set to extract only transparent, overbrightCounter $overbrightCounter")
                    // Refusal replies 0 here, the same as acceptance, whereas breakWind replies
                    // -1.
                    context.respond(0)
                }
            }
            is GatherLastEdge -> {
                context.respond(Mat())
            }
            is EnableMaxLeniency -> {
                Timber.d("EnableMaxLeniency")
                maxLeniency = true
            }
            is EnableLogoContourSplit -> {
                Timber.d("EnableLogoContourSplit as noWind")
                logoContourSplit = true
            }
            is EnableRefusalOfBleaching -> {
                Timber.d("EnableRefusalOfBleaching as noWind")
                // Only the cast runs; noWind keeps no state for this message.
                context.message as EnableRefusalOfBleaching
            }
            is GatherTemplate -> {
                Timber.d("GatherTemplate as noWind")
                // No template yet: no reply (HunterRequests' debug snap then answers -1), and no
                // failure that would restart the actor.
                if (templates.isNotEmpty()) {
                    context.respond(this.templates.last())
                }
            }
            is LogoDetectionStatus -> {
                val bwSource = (context.message as LogoDetectionStatus).bwSource
                val source = (context.message as LogoDetectionStatus).source
                val brightness = (context.message as LogoDetectionStatus).brightness
                Timber.d("LogoDetectionStatus nowind ${bwSource.rows()} - $brightness croppedTemplated $croppedTemplate")
                thickLines = false
                // Same gate as the server push case above.
                if (brightness < 140 ||
                    (overbrightCounter > 2 && brightness < 180) ||
                    Random.nextBoolean() ||
                    maxLeniency
                ) {
                    this.edgeHistory.add(bwSource)
                    this.templateHistory.add(source)
                    val processed = enhanceContrast(brightness, bwSource, source)
                    templates.add(processed)
                    this.counter++
                    context.respond(0)
                    behavior.become { breakWind(this) }
                    overbrightCounter = 0
                } else {
                    overbrightCounter++
                    Timber.e("too bright to start a foundation on $corner when most logos are transparent and minions are set to extract only transparent, overbrightCounter $overbrightCounter")
                    context.respond(0)
                }
            }
        }
    }

    /**
     * Scores frames against mats sent back by the server and records the accepted ones;
     * windyAssess decides when to move on to gale or fall back to noWind.
     */
    private suspend fun windy(context: Context) {
        System.currentTimeMillis()
        when (context.message) {
            is SetNoTemplateCropping -> {
                croppedTemplate = false
            }
            is ForceCheckLogoMatch -> {
                Timber.d("ForceCheckLogoMatch as windy")
                val edge = (context.message as ForceCheckLogoMatch).edge
                Timber.d(
                    "edgeSrc rows as windy : ${edge.rows()}"
                )
                // With no discovery template yet, replies -3 and only logs the size of the first
                // processed template.
                if (discoveryTemplates.isNotEmpty()) {
                    Timber.d("template rows as windy : ${discoveryTemplates.first().rows()}")
                    val result = crackAndMunchMatching(edge, discoveryTemplates.first())
                    context.respond(result)
                } else {
                    Timber.d("template rows as windy.empty : ${templates.first().rows()}")
                    context.respond(-3)
                }

            }
            is EnableMaxLeniency -> {
                maxLeniency = true
            }
            is GatherLastXY -> {
                context.respond(this.lastXY)
            }
            is AmIWindy -> {
                context.respond(true)
            }
            is GatherLastEdge -> {
                Timber.d("GatherLastEdge as windy, slpit? ${logoContourSplit} && ")
                // Order of preference: the newest-kept split drawing, then on a coin flip a
                // non-empty lastEdge, then the first server mask, then lastEdge.
                if (splitEdges.isNotEmpty()) {
                    context.respond(splitEdges.first())
                } else if (Random.nextBoolean() && lastEdge.rows() != 0) {
                    context.respond(lastEdge)
                } else if (pendingEdges.isNotEmpty()) {
                    context.respond(pendingEdges.first())
                } else {
                    context.respond(this.lastEdge)
                }
            }
            is GatherTemplate -> {
                Timber.d("GatherTemplate as windy")
                // The first discovery template is preferred; the first processed template is the
                // fallback.
                if (discoveryTemplates.isNotEmpty()) {
                    Timber.d("GatherTemplate as windy giving last cleaner bleach mat of corner $corner")
                    context.respond(discoveryTemplates.first())
                } else {
                    Timber.d("GatherTemplate as windy, lastResort give away the proc")
                    context.respond(templates.first())
                }
            }
            is GatherAllMatsForServer -> {
                Timber.d("GatherAllMatsForServer as windy")
                val bwSource = (context.message as GatherAllMatsForServer).bwSource
                val source = (context.message as GatherAllMatsForServer).source
                val brightness = (context.message as GatherAllMatsForServer).brightness
                val result = enhanceContrast(brightness, bwSource, source)
                finishGale(result, context)
            }
            is LogoDetectionStatusServerPush -> {
                Timber.d("LogoDetectionStatusServerPush as windy (after mats gathered and sent to server)")
                val bwSource = (context.message as LogoDetectionStatusServerPush).bwSource
                val source = (context.message as LogoDetectionStatusServerPush).source
                val brightness = (context.message as LogoDetectionStatusServerPush).brightness
                val forceAssessment = (context.message as LogoDetectionStatusServerPush).forceAssess
                val edge = (context.message as LogoDetectionStatusServerPush).serverEdge
                val template = (context.message as LogoDetectionStatusServerPush).serverTemplate
                val serverEdge = (context.message as LogoDetectionStatusServerPush).serverMask
                val processed = enhanceContrast(brightness, bwSource, source)
                // The server's edge, template and mask go to windyAssess with the processed frame.
                windyAssess(bwSource, edge, template, serverEdge, processed, brightness, forceAssessment, context)
            }
            is LogoDetectionStatus -> {
                Timber.d("LogoDetectionStatus as windy (needs to be proprietary for server eyes only)")
                // Going back to noWind here calls no reset(), so every list and score stays in
                // place.
                behavior.become { noWind(this) }
                Timber.d("corner $corner restarting, not allowed windy gathering in release mode")
                context.respond(0)
            }
        }
    }

    /**
     * Scores one frame against the server's edge and template. Acceptance depends on the running
     * score average, and the outcome is to record the frame, give a second chance, reset to noWind
     * or hand over to gale.
     */
    private suspend fun windyAssess(
        bwSource: Mat,
        edge: Mat,
        template: Mat,
        serverEdge: Mat,
        processed: Mat,
        brightness: Int,
        forceAssessment: Boolean,
        context: Context
    ) {
        // Without server mats, the actor still moves to gale once it has discovery templates and
        // more than three accepted frames, answering with estimated points instead of a match.
        if (template.rows() == 0 || edge.rows() == 0) {
            if (discoveryTemplates.isNotEmpty() && counter > 3) {
                Timber.d("continuing on: after rolling ($counter) testing to see if server provided mats are completely necessary if server died or worked well")
                behavior.become { gale(this) }
                // Example: scores [200,200,300] gives distinct values [200,300] averaging 250, so
                // fakePoints is 200. A single score is used as it is.
                val fakePoints = if (scores.size > 1) {
                    (scores.distinct().average() * 0.8).toInt()
                } else {
                    scores.last()
                }
                if (logoContourSplit) {
                    if (contourBest.arrayWidth() > 0) {
                        val maskedEdge = Mat()
                        // Picks the best score excluding the newest one. Example: scores
                        // [180,240,200] gives index 1, so templates[1] is masked by the dilated
                        // contour template.
                        val bestIndexSoFar = scores.indexOf(scores.take(scores.size - 1).max())
                        val bestEdge = templates[bestIndexSoFar]
                        val dilatedContour = Mat()
                        Timber.d("using confidentBestGuessOfContouredPartLogoTemplate to test assess, bestIn dexSoFar $bestIndexSoFar")
                        opencv_imgproc.dilate(contourBest, dilatedContour, opencv_imgproc.getStructuringElement(0, Size(1, 1)))
                        opencv_core.bitwise_and(bestEdge, bestEdge, maskedEdge, dilatedContour)
                        dilatedContour.close()
                        val quickPoints = crackAndMunchMatching(maskedEdge, contourBest)
                        Timber.d("sending back quickpoints from crackmunch $quickPoints")
                        // A quick score above 150 is returned at once, which skips the trimming
                        // and the clearing of recentScores below.
                        if (quickPoints > 150) {
                            context.respond(quickPoints)
                            return
                        }
                        Timber.e("points too small, hoping for unsplit to save us $quickPoints")
                        // A weak quick score sets pointsTooSmall, which stops the ServerPush gale
                        // from using contourBest.
                        pointsTooSmall = true
                        context.respond(fakePoints)
                    } else {
                        context.respond(150)
                    }
                } else {
                    context.respond(fakePoints)
                }
                Timber.e("fakeSendBackPointsUntestedReally $fakePoints")
                Timber.e("assessmentLog $scores")
                // The oldest score and discovery template are dropped together, but only when both
                // lists hold more than one entry.
                if (scores.size > 1 && discoveryTemplates.size > 1) {
                    scores.removeFirst()
                    if (discoveryTemplates.size > 1) {
                        discoveryTemplates.removeFirst()
                    }
                }
                Timber.e("final assessmentLog $scores")
                // Clearing recentScores makes gale's first RunningWellAverage rely on scores
                // alone.
                recentScores.clear()
                return
            }
            Timber.e("no template/edge given by server by which to test the edge")
            // Reached when no discovery template exists yet or three or fewer frames have been
            // accepted; the state stays windy.
            context.respond(-1)
            return
        }
        edgeHistory.add(bwSource)
        val startTime = System.nanoTime()
        var assessment = crackAndMunchMatching(edge, template)
        Timber.d("assessment time: ${(System.nanoTime() - startTime) / 1E6} ms")
        lastEdge = edge
        Timber.d("qd $corner - rollingStoneNoMoss $counter")

        // Decides whether to record this frame. Example: average 250 accepts over 225, or over 200
        // on a coin flip. Average 400 needs over 280. Under leniency, an average from 100 to 500
        // needs 0.6 of it.
        val steamRollOverFinalMaskImprovingProcess = when {
            scores.isNotEmpty() && scores.average().toInt() > 300 &&
                    assessment > scores.average().toLong() * 0.7 -> true
            scores.isNotEmpty() && scores.average().toInt() in 100..300 &&
                    (assessment > scores.average() * 0.9 ||
                            Random.nextBoolean() && assessment > scores.average() * 0.8) -> true
            maxLeniency && scores.average().toInt() in 100..500 &&
                    assessment > scores.average() * 0.6 -> true
            else -> counter == 2 && assessment >= 100
        }
        Timber.d("steamRollOverFinalMaskImprovingProcess $steamRollOverFinalMaskImprovingProcess for corner $corner avg ${scores.average()}, size ${scores.size}, this ass $assessment")

        if (!steamRollOverFinalMaskImprovingProcess) {
            // && binds tighter than ||: the branch runs for any score under 100, or for a score of
            // 100 or more with at most one stored score and no forced assessment.
            if (scores.size <= 1 && !forceAssessment || assessment < 100) {
                Timber.d("corner $corner shall soon respond in kind ")
                Timber.d("corner $corner le size ${scores.size}")
                Timber.d("corner $corner le assessment $assessment")
                // A dark frame that scores 0 to 33 with nothing recorded resets everything and
                // restarts in noWind with cropping off.
                if (brightness < 170 && assessment in 0..33 && scores.size == 0) {
                    Timber.d("looking very failurific in corner $corner (score $assessment), def restart very quickly if chance to exist in secondchance draw")
                    reset()
                    // reset() sets croppedTemplate back to true, so this line must follow it to
                    // keep the full-rect matching for the restart.
                    croppedTemplate = false
                    behavior.become { noWind(this) }
                } else if (assessment in 15..99 &&
                    (scores.isNotEmpty() && scores.max() < 99 || maxLeniency && scores.isEmpty())
                ) {
                    Timber.d("lowPointsSmallLogo in corner $corner (score $assessment), thicker lines for second chance")
                    thickLines = true
                } else if (scores.size == 0) {
                    Timber.d("looking very failurific in corner $corner (score $assessment), def restart standard")
                    reset()
                    behavior.become { noWind(this) }
                }
                Timber.d("corner $corner responding in kind")
                context.respond(0)
                context.respond(assessment)
                return
            }
            // A score of at least 100 that was not accepted is returned as it is; nothing is
            // stored and the state stays windy.
            Timber.d("corner $corner responding reasonably with $assessment")
            context.respond(assessment)
            context.respond(assessment)
            return
        }

        // Updates lastXY, splitEdges, dilateSize and possibly contourBest from this edge; its
        // return value is not used here.
        doBoundingGatherData(edge, template)
        if (logoContourSplit && contourBest.arrayWidth() > 0) {
            val reassessment = crackAndMunchMatching(edge, contourBest)
            Timber.d("ressass ($reassessment) against an old best split template that proc maybe failed this one")
            // A reassessment against the kept contour template replaces the score only when it
            // exceeds 200.
            assessment = if (reassessment > 200) reassessment else assessment
        }
        // The score, server template, server mask and processed frame are appended together, so
        // the lists stay in step until trimming.
        scores.add(assessment)
        Timber.d("assessment for qd $corner (windy) is $assessment - aLogSize ${scores.size}")
        discoveryTemplates.add(template)
        this.pendingEdges.add(serverEdge)
        templates.add(processed)
        this.counter++
        if (edgeHistory.size > 6) {
            edgeHistory.removeFirst()
        }
        if (templates.size > 6) {
            templates.removeFirst()
        }
        // Resetting attempts makes the next gale frame count as the first, which allows the
        // bestTemplate overrides in gale.
        attempts = 0
        if (pendingEdges.size > 6) {
            pendingEdges.removeFirst()
        }
        if (splitEdges.size > 6) {
            splitEdges.removeFirst()
        }
        if (forceAssessment) {
            Timber.d("under force assessment")
            context.respond(assessment)
        } else if (scores.size == 6) {
            scores.removeFirst()
            if (discoveryTemplates.size > 1) {
                discoveryTemplates.removeFirst()
            }
            behavior.become { gale(this) }
            context.respond(scores.average().toInt())
        } else if (scores.size >= 6 && assessment > scores.average() / 2) {
            context.respond(scores.average().toInt())
            behavior.become { gale(this) }
        } else {
            // Before gale, the reply is 0.7 of the average without the best. Example: scores
            // [200,300,400] gives [200,300], averaging 250, so the reply is 175.
            val removedBest = scores.filter { it != scores.max() }
            context.respond((removedBest.average() * 0.7).toInt())
        }
        // These caps keep at most six entries per list after each accepted frame.
        if (contourMats.size > 6) {
            contourMats.removeFirst()
        }
        if (discoveryTemplates.size > 6) {
            discoveryTemplates.removeFirst()
        }
        if (scores.size > 6) {
            scores.removeFirst()
        }
        context.respond(assessment)
    }

    /**
     * Returns the count of match-result positions above simplePadValue, -2 when none exceed it,
     * and -1 for a null mat or a too-small max/min location box. Higher counts mean more strong
     * match positions, not a normalised score.
     */
    private suspend fun crackAndMunchMatching(edgeSrc: Mat, template: Mat, simplePadValue: Float? = 0.1f): Int {
        if (edgeSrc.isNull || template.isNull) {
            Timber.e("empty matrix given to crack and munch")
            return -1
        }
        // Matching runs on a clone, so the caller's edge mat is not passed to matchTemplate.
        val src = edgeSrc.clone()
        val result = Mat(Size(src.cols(), src.rows()), opencv_core.CV_32FC1)
        val upperRect = Rect(
            template.cols() / 8,
            template.rows() / 8,
            template.cols() / 6 * 5,
            template.rows() / 4 * 2
        )
        val lowerRect = Rect(
            template.cols() / 8,
            template.rows() / 5 * 2,
            template.cols() / 6 * 5,
            template.rows() / 4 * 2
        )
        // Corners 2 and 3 use the lower band of the template, the others the upper band. Example:
        // a 240x160 template gives upper x=30, y=20, w=200, h=80, and lower x=30, y=64, w=200,
        // h=80.
        val cropRect = if (corner in 2..3) lowerRect else upperRect
        val fullRect = Rect(
            template.cols() / 8,
            template.rows() / 8,
            template.cols() / 6 * 5,
            template.rows() / 6 * 5
        )
        // The uncropped region keeps 5/6 of the height. For 160 rows that is 133 rows starting at
        // row 20.
        val croppedTemplateMat = if (croppedTemplate) {
            Mat(template, cropRect)
        } else {
            Mat(template, fullRect)
        }
        // matchTemplate replaces result with a (W-w+1) by (H-h+1) map, one entry per placement of
        // the cropped template.
        opencv_imgproc.matchTemplate(src, croppedTemplateMat, result, 3)

        val minVal = DoublePointer(1L)
        val maxVal = DoublePointer(1L)
        val minLoc = Point(1L)
        val maxLoc = Point(1L)
        opencv_core.minMaxLoc(result, minVal, maxVal, minLoc, maxLoc, Mat())
        // The box's width and height are sums of the min and max location coordinates. When both
        // extremes lie near the origin, the area stays at 15 or less and the method returns -1.
        val matchRect = Rect(
            maxLoc.x(),
            maxLoc.y(),
            minLoc.x() + maxLoc.x(),
            minLoc.y() + maxLoc.y()
        )
        if (matchRect.area() > 15 && result.arrayWidth() > 0) {
            val threshold = simplePadValue!!
            val hits = ArrayList<Point>()
            val indexer = result.createIndexer<Indexer>() as FloatIndexer
            var highest = -1.0f
            try {
                val rows = result.rows().toLong()
                for (row in 0L until rows) {
                    val cols = result.cols().toLong()
                    for (col in 0L until cols) {
                        // Each result entry above the threshold, 0.1 by default, adds one hit.
                        // highest is tracked but not returned.
                        if (indexer.get(row, col) > threshold) {
                            hits.add(Point(col.toInt(), row.toInt()))
                        }
                        if (indexer.get(row, col) > highest) {
                            highest = indexer.get(row, col)
                        }
                    }
                }
            } catch (e: Exception) {
                // An indexer error ends the scan early, but the hits gathered so far are still
                // counted below.
                Timber.e(e.message)
            }
            if (hits.size > 0) {
                return hits.size
            }
            return -2
        }
        return -1
    }

    /**
     * Applies CLAHE to bwSource in place, so the caller's grey mat is changed, and then builds the
     * edge image with simpleCanny. Brightness picks the clip limit.
     */
    private fun enhanceContrast(brightness: Int, bwSource: Mat, source: Mat): Mat {
        val clahe = opencv_imgproc.createCLAHE()
        val mask = Mat()
        val result: Mat
        if (brightness < 60) {
            clahe.setClipLimit(0.3)
            clahe.apply(bwSource, bwSource)
            result = simpleCanny(source, bwSource)
        } else if (brightness in 60..120) {
            clahe.setClipLimit(1.0)
            clahe.apply(bwSource, bwSource)
            result = simpleCanny(source, bwSource)
        } else if (brightness in 120..255) {
            clahe.setClipLimit(1.2)
            clahe.apply(bwSource, bwSource)
            opencv_core.normalize(bwSource, bwSource, 1.0, 215.0, 32, -1, mask)
            result = simpleCanny(source, bwSource)
        } else {
            Timber.e("${counter % 6} unknown dark $brightness")
            clahe.setClipLimit(0.8)
            clahe.apply(bwSource, bwSource)
            result = simpleCanny(source, bwSource)
        }
        return result
    }

    /**
     * Runs Canny on the colour source, with thresholds taken from an Otsu threshold of the grey
     * source, and returns a one-channel 8-bit edge mat. On failure it returns an empty mat.
     */
    fun simpleCanny(source: Mat, bwSource: Mat): Mat {
        val toMat = OpenCVFrameConverter.ToMat()
        val toIplImage = OpenCVFrameConverter.ToIplImage()
        val result = Mat()
        var edges = Mat()
        try {
            // A null source is only logged; the conversions below then run and any exception ends
            // in the catch.
            if (source.isNull) {
                Timber.e("NULL source")
            }
            val source8 = Mat()
            val bwSource8 = Mat()
            // Both inputs are converted to 8-bit depth, as Canny and the threshold call expect.
            source.convertTo(source8, 0)
            bwSource.convertTo(bwSource8, 0)
            // The Mat goes through a Frame into an IplImage for the legacy cvCanny call.
            val sourceImage = toIplImage.convert(toIplImage.convert(source8))
            val edgeImage = opencv_core.cvCreateImage(opencv_core.cvGetSize(sourceImage), 8, 1)
            // Otsu threshold of the grey source drives the canny thresholds
            val otsu = opencv_imgproc.threshold(bwSource8, Mat(), 0.0, 255.0, 8)
            // The high threshold is the Otsu value and the low one is half of it. Example: an Otsu
            // value of 120 gives thresholds 120 and 60.
            opencv_imgproc.cvCanny(sourceImage, edgeImage, otsu, otsu * 0.5, if (thickLines) 7 else 5)
            // The clone gives the returned Mat its own data before cvReleaseImage frees edgeImage
            // on the next line.
            edges = toMat.convert(toMat.convert(edgeImage)).clone()
            opencv_core.cvReleaseImage(edgeImage)
            if (edges.isNull) {
                Timber.e("failed to make final source")
            }
        } catch (e: Exception) {
            Timber.e("not so simple canny attempt after all, ${e.localizedMessage}")
        }
        // If anything above failed, edges is still an empty Mat and the result stays empty.
        edges.convertTo(result, opencv_core.CV_8UC1)
        toIplImage.close()
        toMat.close()
        return result
    }

    /**
     * Dilates the edge twice to find large and tiny contours. Large contours set lastXY. With
     * splitting enabled, tiny contours produce per-contour templates, and the leftmost or
     * rightmost one becomes contourBest for the corner. Returns whether a split template was
     * gathered.
     */
    private suspend fun doBoundingGatherData(edge: Mat, template: Mat): Boolean {
        val hierarchy = Mat()
        val contours = MatVector()
        val tinyContours = MatVector()
        val largeDilated = Mat()
        val dynamicDilated = Mat()
        // A 25x15 kernel merges the logo into a few large blobs; the dilateSize kernel keeps
        // separate parts apart for splitting.
        opencv_imgproc.dilate(edge, largeDilated, opencv_imgproc.getStructuringElement(0, Size(25, 15)))
        Timber.d("dynamicDialate $dilateSize")
        opencv_imgproc.dilate(edge, dynamicDilated, opencv_imgproc.getStructuringElement(0, Size(dilateSize, dilateSize)))
        opencv_imgproc.findContours(largeDilated, contours, hierarchy, 1, 2)
        opencv_imgproc.findContours(dynamicDilated, tinyContours, hierarchy, 1, 2)
        val contourCount = contours.size()
        val tinyCount = tinyContours.size()
        // splitDrawing holds only debug drawings that end up in splitEdges.
        val splitDrawing = Mat(template.rows(), template.cols(), opencv_core.CV_8UC3)
        Timber.d("Countour count $contourCount")
        Timber.d("Countour count tiny (corner $corner) $tinyCount")
        val white = Scalar(255.0, 255.0, 255.0, 0.0)
        val red = Scalar(0.0, 0.0, 255.0, 0.0)
        val blue = Scalar(255.0, 0.0, 0.0, 0.0)
        // The first large contour's box is the reference width for sizePercent and the splice
        // boxes; contours needs at least one entry here.
        val firstRect = opencv_imgproc.boundingRect(contours.get(0L))
        val keptContours = MatVector()
        var split = false
        var gathered = false

        if (tinyCount > 0L && logoContourSplit) {
            contourTemplates.clear()
            var rightmostMat = Mat()
            var leftmostMat = Mat()
            // 111111 and -1 act as start values, so the first qualifying contour always wins the
            // leftmost, rightmost and bottommost comparisons.
            var leftmostSoFar = 111111
            var leftmostArea = 0
            var rightmostSoFar = -1
            var worthyCount = 0
            var rightmostIndex = -1
            var rightmostArea = 0
            var sizePercent = 0.0
            var leftmostIndex = -1
            var bottommostSoFar = 111111

            for (index in 0L until tinyCount) {
                // At most 21 contours are kept; each one after that only logs.
                if (worthyCount in 0..20) {
                    try {
                        val contourTemplate = Mat()
                        val boundRect = opencv_imgproc.boundingRect(tinyContours.get(index))
                        // Contours 20 pixels or smaller in either dimension are skipped and not
                        // counted as worthy.
                        if (boundRect.height() > 20 && boundRect.width() > 20) {
                            // A filled rectangle mask cuts the template down to this contour's
                            // bounding box.
                            val rectMask = Mat(edge.rows(), edge.cols(), opencv_core.CV_8UC1, Scalar(0.0))
                            opencv_imgproc.rectangle(rectMask, boundRect.tl(), boundRect.br(), white, -1, 0, 0)
                            opencv_core.bitwise_and(template, template, contourTemplate, rectMask)
                            Timber.d("created a possibly better contour aligned template $index")
                            Timber.d("boundRectOfThisContour.tl().x() ${boundRect.tl().x()}")
                            Timber.d("boundRectOfThisContour.tl().y() ${boundRect.tl().y()}")
                            Timber.d("boundRectOfThisContour.br().x() ${boundRect.br().x()}")
                            Timber.d("boundRectOfThisContour.br().y() ${boundRect.br().y()}")
                            contourTemplates.add(contourTemplate)
                            val drawnRect = opencv_imgproc.boundingRect(tinyContours.get(index))
                            opencv_core.bitwise_and(edge, edge, splitDrawing, dynamicDilated)
                            opencv_imgproc.drawContours(splitDrawing, tinyContours, -1, blue)
                            opencv_imgproc.rectangle(splitDrawing, drawnRect.tl(), drawnRect.br(), red)
                            split = true

                            // For corners 1 and 3, a contour wins when its right edge reaches at
                            // least as far right and its bottom is no lower than the current best.
                            // Example: a box ending at (300,90) replaces one ending at (280,100).
                            if ((corner == 3 || corner == 1) &&
                                boundRect.br().x() >= rightmostSoFar &&
                                boundRect.br().y() <= bottommostSoFar
                            ) {
                                Timber.d("rightmostSoFarPoint exceeded $index, $rightmostSoFar < ${boundRect.br().x()} w: ${boundRect.width()}")
                                rightmostArea = boundRect.area()
                                bottommostSoFar = boundRect.br().y()
                                rightmostSoFar = boundRect.br().x()
                                sizePercent = boundRect.width().toDouble() / firstRect.width() * 100
                                rightmostIndex = worthyCount
                                rightmostMat = contourTemplate
                            } else if (corner == 3 && boundRect.br().y() <= bottommostSoFar) {
                                Timber.d("bottommostSoFarPoint exceeded $index, $bottommostSoFar")
                                bottommostSoFar = boundRect.br().y()
                                sizePercent = boundRect.width().toDouble() / firstRect.width() * 100
                            }

                            // For corners 0 and 2, the contour whose left edge is furthest left
                            // wins; ties go to the later contour.
                            if ((corner == 0 || corner == 2) && boundRect.tl().x() <= leftmostSoFar) {
                                Timber.d("leftmostSoFarPoint exceeded $index, $leftmostSoFar")
                                leftmostArea = boundRect.area()
                                leftmostSoFar = boundRect.tl().x()
                                sizePercent = boundRect.width().toDouble() / firstRect.width() * 100
                                leftmostMat = contourTemplate
                                leftmostIndex = worthyCount
                            } else if (corner == 2 && boundRect.br().y() <= bottommostSoFar) {
                                Timber.d("bottommostSoFarPoint exceeded $index, $bottommostSoFar")
                                bottommostSoFar = boundRect.br().y()
                            }
                            keptContours.put(tinyContours.get(index))
                            worthyCount++
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    Timber.e("too many notes")
                }
            }

            // the first three cases keep the current dilation size
            if (tinyCount in 1L..4L && worthyCount in 2..3) {
                dilateSize = dilateSize
            } else if (tinyCount in 1L..6L && worthyCount in 2..4) {
                dilateSize = dilateSize
            } else if (tinyCount in 1L..8L && worthyCount in 2..8) {
                dilateSize = dilateSize
            } else if (tinyCount < 4L) {
                dilateSize = 5
            } else if (tinyCount < 8L) {
                dilateSize = 8
            } else if (tinyCount < 12L) {
                dilateSize = 10
            } else if (tinyCount < 16L) {
                dilateSize = 11
            } else if (tinyCount < 20L) {
                dilateSize = 13
            } else if (tinyCount >= 20L) {
                dilateSize = 14
            }

            if (split) {
                Timber.d("final worthy countour count $worthyCount, if chosen tiny it was ${sizePercent.toInt()}% as big as orig")
                if (worthyCount > 1 || worthyCount in 0..1) {
                    // Corners 1 and 3 use the rightmost template when one was found; corners 0 and
                    // 2 use the leftmost. If corner 1 or 3 found no rightmost, contourBest keeps
                    // its previous value.
                    if ((corner != 3 && corner != 1) || rightmostIndex < 0) {
                        if ((corner == 0 || corner == 2) && leftmostIndex >= 0) {
                            if (worthyCount in 0..1) {
                                val oldRect = opencv_imgproc.boundingRect(contours.get(0L))
                                Timber.e("old first rect area ${oldRect.area()}")
                                Timber.e("new leftmostArea $leftmostArea")
                                // A single large leftmost region is cut to the left third of the
                                // first large contour's box. Example: x=10, width 300 gives a mask
                                // from x=10 to x=110.
                                if (leftmostArea > 5000) {
                                    Timber.e("forcing overlapping contours to splice themselves up into last third")
                                    val spliceMask = Mat(edge.rows(), edge.cols(), opencv_core.CV_8UC1, Scalar(0.0))
                                    val spliced = Mat(edge.rows(), edge.cols(), opencv_core.CV_8UC1, Scalar(0.0))
                                    val spliceCorner = Point(oldRect.width() / 3 * 1 + oldRect.tl().x(), oldRect.br().y())
                                    opencv_imgproc.rectangle(spliceMask, oldRect.tl(), spliceCorner, white, -1, 0, 0)
                                    opencv_core.bitwise_and(leftmostMat, leftmostMat, spliced, spliceMask)
                                    contourBest = spliced
                                } else {
                                    Timber.e("just using typical rightmost grab from before as splicing it further is too small")
                                    contourBest = leftmostMat
                                }
                            } else {
                                contourBest = leftmostMat
                            }
                            Timber.e("got ourselves a left most on corner 0 or 2!")
                        }
                    } else {
                        if (worthyCount in 0..1) {
                            val oldRect = opencv_imgproc.boundingRect(contours.get(0L))
                            Timber.e("old first rect area ${oldRect.area()}")
                            Timber.e("new rightmostArea $rightmostArea")
                            // A single large rightmost region is cut to the right third. Example:
                            // x=10, width 300 gives a mask from x=210 to the box's right edge.
                            if (rightmostArea > 5000) {
                                Timber.e("forcing overlapping contours to splice themselves up into last third")
                                val spliceMask = Mat(edge.rows(), edge.cols(), opencv_core.CV_8UC1, Scalar(0.0))
                                val spliced = Mat(edge.rows(), edge.cols(), opencv_core.CV_8UC1, Scalar(0.0))
                                val spliceCorner = Point(oldRect.width() / 3 * 2 + oldRect.tl().x(), oldRect.tl().y())
                                opencv_imgproc.rectangle(spliceMask, spliceCorner, oldRect.br(), white, -1, 0, 0)
                                opencv_core.bitwise_and(rightmostMat, rightmostMat, spliced, spliceMask)
                                contourBest = spliced
                            } else {
                                Timber.e("just using typical rightmost grab from before as splicing it further is too small")
                                contourBest = rightmostMat
                            }
                        } else {
                            contourBest = rightmostMat
                        }
                        Timber.e("got ourselves a right most on corner 3 or 1! $corner")
                    }
                    // contourBest serves as the mask, so the stored drawing shows only edge pixels
                    // inside the chosen template.
                    opencv_core.bitwise_and(edge, edge, splitDrawing, contourBest)
                    splitEdges.add(splitDrawing)
                    gathered = true
                } else {
                    Timber.e("le none best guess")
                    contourBest = Mat()
                    gathered = false
                }
            } else {
                gathered = false
            }
        }

        // Picks the large contour with the most stored points; the size of a contour mat is its
        // point count.
        if (contourCount > 0L) {
            val boxesDrawing = Mat(template.rows(), template.cols(), opencv_core.CV_8UC3)
            val contoursDrawing = Mat(edge.rows(), edge.cols(), opencv_core.CV_8UC3)
            val blueLine = Scalar(255.0, 0.0, 0.0, 0.0)
            val redLine = Scalar(0.0, 0.0, 255.0, 0.0)
            var bestArea = -1
            opencv_imgproc.drawContours(contoursDrawing, contours, -1, blueLine)
            var bestIndex = 0L
            for (index in 0L until contourCount) {
                val size = contours.get(index).size()
                val area = size.area()
                Timber.d("determine highest scores for $index: $size")
                // >= makes a later contour win a tie.
                if (area > 0 && area >= bestArea) {
                    Timber.d("new high score for $index: $area")
                    bestIndex = index
                    bestArea = area
                }
                val contourRect = opencv_imgproc.boundingRect(contours.get(index))
                opencv_imgproc.rectangle(boxesDrawing, contourRect.tl(), contourRect.br(), redLine)
            }
            val bestRect = opencv_imgproc.boundingRect(contours.get(bestIndex))
            Timber.d("boundingRect ${bestRect.x()} ${bestRect.y()} ${bestRect.height()} ${bestRect.width()}")
            // Boxes 20 rows or less or 30 columns or less leave lastXY unchanged; a larger box
            // stores x, y, height, width in that order.
            if (bestRect.height() > 20 && bestRect.width() > 30) {
                opencv_imgproc.rectangle(contoursDrawing, bestRect.tl(), bestRect.br(), redLine)
                lastXY = intArrayOf(bestRect.x(), bestRect.y(), bestRect.height(), bestRect.width())
                Timber.d("betterBoundingRectXYHW ${lastXY.contentToString()}")
                Timber.d("betterEdge.rows() ${edge.rows()}")
                Timber.d("betterEdge.cols() ${edge.cols()}")
                // Without a split, a box drawing of the edge stands in as the split edge for
                // GatherLastEdge.
                if (!split) {
                    Timber.d("since we aren't splitting i'm going to show you the general gist of how betterBound will look")
                    opencv_core.bitwise_and(edge, edge, boxesDrawing, dynamicDilated)
                    opencv_imgproc.rectangle(boxesDrawing, bestRect.tl(), bestRect.br(), blueLine)
                    splitEdges.add(boxesDrawing)
                }
            } else {
                Timber.d("too small to bother with blocking a likely false boundary")
            }
        } else {
            Timber.d("too small contourCount, did you dynamic dilate too hard")
        }
        return gathered
    }

    /**
     * Writes a mat as a JPEG to Downloads/minionz/<corner>/<name>_<slot>.jpg. Slot counter % 6
     * means at most six files per name, overwritten in turn. Empty mats are skipped and errors are
     * logged.
     */
    private suspend fun saveJpeg(toCrop: Mat, addToName: String) {
        if (toCrop.arrayWidth() <= 0) {
            return
        }
        val toMat = OpenCVFrameConverter.ToMat()
        val androidConverter = AndroidFrameConverter()
        try {
            val bitmap = androidConverter.convert(toMat.convert(toCrop))
            Timber.d("$addToName.jpg bytes: ${bitmap.byteCount}")
            val slot = counter % 6
            // Opening and closing the file run on the IO dispatcher; the compress call runs on the
            // current one.
            val stream = withContext(Dispatchers.IO) {
                FileOutputStream(
                    File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() +
                                File.separator + "minionz" + File.separator + corner + File.separator +
                                addToName + '_' + slot + ".jpg"
                    )
                )
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            withContext(Dispatchers.IO) {
                stream.close()
            }
        } catch (e: Exception) {
            Timber.e(e.localizedMessage.toString())
        }
        // The converters are closed after the try block, so they are also released when writing
        // fails.
        androidConverter.close()
        toMat.close()
    }

    /**
     * Replaces each list with a new empty one instead of clearing it, so lists sent earlier in
     * MinionSpitsBack keep their contents. lastEdge, bestTemplate, contourBest, lastXY, dilateSize
     * and the leniency, split, thick-line and brightness fields are left unchanged.
     */
    private fun reset() {
        this.edgeHistory = arrayListOf()
        this.templateHistory = arrayListOf()
        this.templates = arrayListOf()
        this.pendingEdges = arrayListOf()
        this.contourMats = arrayListOf()
        this.discoveryTemplates = arrayListOf()
        this.splitEdges = arrayListOf()
        this.contourTemplates = arrayListOf()
        this.scores = arrayListOf()
        this.counter = 0
        this.attempts = 0
        croppedTemplate = true
        this.recentScores = arrayListOf()
    }

    /**
     * Lifecycle messages are only logged here; they still reach answerHunterRequest and the
     * current behavior like any other message.
     */
    override suspend fun Context.receive(msg: Any) {
        when (msg) {
            is Restarting -> {
                Timber.d("Restarting minion actor on corner $corner via $msg as ${self.id}")
            }
            is Started -> {
                Timber.d("started actor via $msg as ${self.id}")
            }
            is Stopping -> {
                Timber.d("stopping actor")
            }
            is Stopped -> {
                Timber.d("minion actor stopped")
            }
            is Failure -> {
                Timber.d("actor failed ${(message as Failure).reason}")
            }
            is Protos.Terminated -> {
                Timber.d("actor Terminated ${(message as Protos.Terminated).whoOrBuilder}")
            }
        }
        // When answerHunterRequest reports it handled the message, the state handlers never see
        // it.
        if (answerHunterRequest(msg, corner, behavior)) return
        // Everything else goes to whichever of noWind, breakWind, windy or gale behavior currently
        // holds.
        behavior.receive(this, msg)
    }
}
