/*
 * Runs one actor per corner that turns incoming grayscale and colour frames into Canny edge maps
 * and scores them against stored edge templates with OpenCV template matching, replying with point
 * counts. The replies come from a state machine held in behavior. noWind takes a first frame and
 * breakWind a second. windy builds templates, either locally by intersecting each new edge with
 * earlier edges and masks or from mats supplied by a server, and gale scores later frames against
 * the best template found. All states share the edge, mask, template and score lists, which are
 * mostly capped at six entries, and reset empties them before returning to noWind. Bright frames
 * may be refused, and several choices use Random.nextBoolean, so the same input can get different
 * replies.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Actor
import actor.proto.Behavior
import actor.proto.Context
import actor.proto.Failure
import actor.proto.Restarting
import actor.proto.Started
import actor.proto.Stopped
import actor.proto.Stopping
import actor.proto.Terminated
import android.graphics.Bitmap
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
import org.bytedeco.opencv.opencv_imgproc.CLAHE
import timber.log.Timber
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.random.Random

/**
 * Actor for one corner. Corners 2 and 3 match against a lower crop of the template, corners 1 and
 * 3 keep the rightmost contour crop when splitting, and corners 0 and 2 keep the leftmost one.
 * chanName is used only in the start-up log line.
 */
@UnstableApi
class QuadrantMinion(chanName: String,
                     /**
             * Used to grab edges and crop
             */
            val corner: Int): Actor {

    /**
     * Grayscale inputs of accepted frames. windy trims this list to six entries once it holds
     * more.
     */
    private var bwSourceMats: MutableList<Mat> = mutableListOf()
    /**
     * Colour inputs of accepted frames, appended together with bwSourceMats in noWind and
     * breakWind.
     */
    private var sourceMats: MutableList<Mat> = mutableListOf()
    /**
     * Canny edges produced by prepareEdge for accepted frames. The newest entry serves as the
     * fallback template and edge in several replies, and windy keeps at most six entries.
     */
    private var processedEdges: MutableList<Mat> = mutableListOf()
    private var reserveMats: MutableList<Mat> = mutableListOf()
    /**
     * Masks from andWithAllThatCameBefore (local path) or masks sent by the server. They feed
     * andWithAllThatCameBeforeDoubleUp and GatherAllMatsForServer, and are capped at six.
     */
    private var masks: MutableList<Mat> = mutableListOf()
    /**
     * Doubly intersected edges kept by the local windy path, capped at six.
     */
    private var templates: MutableList<Mat> = mutableListOf()
    /**
     * Templates that gale and windy match against. The entry at a score's index is picked as the
     * gale template in phase 0.
     */
    private var bestTemplates: MutableList<Mat> = mutableListOf()
    /**
     * Debug visuals of contour splits and bounding boxes, capped at six. windy returns the newest
     * one for GatherLastEdge.
     */
    private var contourMats: MutableList<Mat> = mutableListOf()
    /**
     * One crop of the template per accepted small contour, rebuilt from scratch on each split.
     */
    private var contourTemplates: MutableList<Mat> = mutableListOf()
    /**
     * Assessment scores of rounds that passed the steam-roll test, capped at six. Their average
     * decides the kernel sizes, the replies and the gale template choice.
     */
    private var scores: MutableList<Int> = mutableListOf()
    /**
     * Holds the current state handler. receive forwards each message here after the hunter-request
     * check.
     */
    private val behavior = Behavior()

    /**
     * Side of the square kernel used to dilate edges before finding small contours. The split code
     * retunes it from the contour count, between 5 and 14.
     */
    private var dilateSize = 4
    /**
     * When true, crackAndMunchMatching matches only a half-height crop of the template. When
     * false, it uses a crop covering five sixths of the height.
     */
    private var cropTemplate: Boolean = true
    /**
     * Number of accepted frames. It gates the server-free continuation (more than 3) and the
     * roundCount == 2 steam-roll case, and picks the saveJpeg file slot.
     */
    var roundCount = 0
    /**
     * Last trusted bounding box, stored as x, y, height, width in that order. The initial -2 marks
     * that no box has been found yet.
     */
    private var boundingRect: IntArray = intArrayOf(-2,-1,-1,-1)
    /**
     * Edge returned for GatherLastEdge. gale rotates it between three masked variants, and windy
     * sets it to the edge that was just assessed.
     */
    private var lastEdge: Mat = Mat()
    /**
     * Crop of a single contour chosen by the split logic. When non-empty it replaces the gale
     * template in phase 0.
     */
    private var contourTemplate: Mat = Mat()
    /**
     * Template gale matches against. It is seeded by ForceSeedPopulateWithDBMat and replaced by
     * the best-scoring or contour template when phase is 0.
     */
    private var bestTemplate: Mat = Mat()

    /**
     * Window of at most six recent gale assessments, used by RunningWellAverage to propose a new
     * threshold.
     */
    private var runningAverage: ArrayList<Int> = ArrayList()
    /**
     * Set once gale switches to contourTemplate in the server-push path. While set, max leniency
     * no longer forces the fallback template.
     */
    var contourMatched = false
    /**
     * When true, simpleCanny uses aperture 7 instead of 5. Set after a weak windy score, cleared
     * when noWind starts.
     */
    var thickLines = false
    /**
     * Counts gale rounds since windy last stored a score. Only phase 0 re-picks the template, and
     * phase % 3 picks which edge becomes lastEdge.
     */
    var phase = 0
    /**
     * Set when the contour template scored 150 or less during the server-free continuation. gale
     * then stops switching to the contour template in server-push rounds.
     */
    var unsplitFallback = false
    private var enableLogoContourSplit = false
    private var maxLeniency = false
    /**
     * Consecutive refusals of bright frames. More refusals lower the bar for acceptance, and it is
     * zeroed when a frame is accepted.
     */
    var overbrightCount = 0

    /**
     * When true, the local windy path skips the median-blur cleanup. When enabled in gale, it
     * sends the actor back to windy.
     */
    private var refuseBleaching = false
    init {
        Timber.d("quadrantMinion for $chanName on $corner initializes")
        // Every actor starts in noWind. A new first frame is needed before anything can be scored.
        behavior.become { noWind(this) }
    }
    /**
     * Lifecycle messages are only logged here and then still go through the same dispatch as
     * ordinary messages.
     */
    override suspend fun Context.receive(m: Any) { val context = this

        when (m) {
            is Restarting -> {
                Timber.d("Restarting minion actor on corner $corner via $m as ${context.self.id}")
            }

            is Started -> {
                Timber.d("started actor via $m as ${context.self.id}")
            }

            is Stopping -> {
                Timber.d("stopping actor")
            }

            is Stopped -> {
                Timber.d("minion actor stopped")
            }

            is Failure -> {
                Timber.d("actor failed ${(context.message as Failure).reason}")
            }

            is Terminated -> {
                Timber.d("actor Terminated ${(context.message as Terminated).whoOrBuilder}")
            }
        }
        // When answerHunterRequest returns true the message counts as handled and the current
        // state never sees it.
        if (context.answerHunterRequest(m, corner, behavior)) return
        // Dispatches to whichever of noWind, breakWind, windy or gale was last passed to become.
        behavior.receive(context, m)
    }

    /**
     * Initial state. It waits for a first acceptable frame, turns it into an edge, stores it, then
     * moves to breakWind. Most queries get empty or zero replies.
     */
    private suspend fun noWind(context: Context) {
        when (val message = context.message) {
            is SetNoTemplateCropping -> cropTemplate = false

            is ForceCheckLogoMatch -> {
                Timber.d("ForceCheckLogoMatch as noWind, dummy operation to show exact match")
                val edge = message.edge
                // Without a stored edge there is nothing to compare against, so 0 is sent instead
                // of calling last() on an empty list.
                if (processedEdges.isEmpty()) {
                    context.respond(0)
                    return
                }
                val matches = crackAndMunchMatching(edge, processedEdges.last())
                Timber.d("dummy match amount: $matches")
                context.respond(matches)
            }

            is ForceSeedPopulateWithDBMat -> {
                Timber.d("ForceSeedPopulateWithDBMat as noWind, become a gale")
                val template = message.template
                val score = message.score
                val rect = message.boundingRect
                // Seeds the actor from a stored template and score and jumps straight to gale,
                // skipping the edge-building states. A null rect keeps the previous bounding box.
                bestTemplates.add(template)
                bestTemplate = template
                if (rect != null) {
                    boundingRect = rect
                }
                scores.add(score)
                runningAverage.add(score)
                behavior.become { gale(this) }
            }

            is GatherAllMatsForServer -> {
                Timber.d("GatherAllMatsForServer as noWind")
                // No edges exist yet, so the reply carries nulls and false for the low-score flag.
                context.respond(MinionSpitsBack(null, null, null, false))
            }

            is LogoDetectionStatusServerPush -> {
                Timber.d("LogoDetectionStatusServerPush as no Wind")
                val bwSource = message.bwSource
                val source = message.source
                val brightness = message.brightness
                thickLines = false
                // The refusal test is the exact negation of the acceptance test in the
                // LogoDetectionStatus branch below. For example, brightness 150 with three earlier
                // refusals is accepted, while brightness 200 passes only on a coin flip or with
                // max leniency.
                if (brightness >= 140 && (overbrightCount <= 2 || brightness >= 180) && !Random.nextBoolean() && !maxLeniency) {
                    overbrightCount++
                    Timber.e("too bright to start a foundation on $corner when most logos are transparent and minions are set to extract only transparent, overbrightCounter $overbrightCount")
                    context.respond(0)
                    return
                }
                // Both inputs are stored before prepareEdge, which applies CLAHE to bwSource in
                // place, so the stored grayscale mat is the enhanced one.
                bwSourceMats.add(bwSource)
                sourceMats.add(source)
                val edge = prepareEdge(brightness, bwSource, source)
                processedEdges.add(edge)
                roundCount++
                context.respond(0)
                // The reply goes out before the state change, and the refusal counter is only
                // cleared after an accepted frame.
                behavior.become { breakWind(this) }
                overbrightCount = 0
            }

            is GatherLastEdge -> context.respond(Mat())

            is EnableMaxLeniency -> {
                Timber.d("EnableMaxLeniency")
                maxLeniency = true
            }

            is EnableLogoContourSplit -> {
                Timber.d("EnableLogoContourSplit as noWind")
                enableLogoContourSplit = true
            }

            is EnableRefusalOfBleaching -> {
                Timber.d("EnableRefusalOfBleaching as noWind")
                refuseBleaching = message.enabled
            }

            is GatherTemplate -> {
                Timber.d("GatherTemplate as noWind")
                // No stored edge yet: no reply (HunterRequests' debug snap then answers -1), and no
                // failure that would restart the actor.
                if (processedEdges.isNotEmpty()) {
                    context.respond(processedEdges.first())
                }
            }

            is LogoDetectionStatus -> {
                val bwSource = message.bwSource
                val source = message.source
                val brightness = message.brightness
                Timber.d("LogoDetectionStatus nowind ${bwSource.rows()} - $brightness croppedTemplated $cropTemplate")
                thickLines = false
                if (brightness < 140 || overbrightCount > 2 && brightness < 180 || Random.nextBoolean() || maxLeniency) {
                    bwSourceMats.add(bwSource)
                    sourceMats.add(source)
                    val edge = prepareEdge(brightness, bwSource, source)
                    processedEdges.add(edge)
                    roundCount++
                    context.respond(0)
                    behavior.become { breakWind(this) }
                    overbrightCount = 0
                } else {
                    overbrightCount++
                    Timber.e("too bright to start a foundation on $corner when most logos are transparent and minions are set to extract only transparent, overbrightCounter $overbrightCount")
                    context.respond(0)
                }
            }
        }
    }

    /**
     * Second-frame state. It accepts one more edge under a looser brightness bar, then moves to
     * windy. Refusals reply -1 here rather than 0.
     */
    private suspend fun breakWind(context: Context) {
        when (val message = context.message) {
            is SetNoTemplateCropping -> cropTemplate = false

            is ForceCheckLogoMatch -> {
                Timber.d("ForceCheckLogoMatch as breakWind, dummy operation")
                val edge = message.edge
                // In this state processedEdges holds at least the edge added by noWind, so last()
                // has an entry.
                val matches = crackAndMunchMatching(edge, processedEdges.last())
                Timber.d("dummy match amount: $matches")
                context.respond(matches)
            }

            is GatherLastEdge -> {
                Timber.d("GatherLastEdge as breakWind")
                // lastEdge is only a fallback when no edge has been stored.
                if (processedEdges.isNotEmpty()) {
                    context.respond(processedEdges.last())
                } else {
                    context.respond(lastEdge)
                }
            }

            is EnableMaxLeniency -> maxLeniency = true

            is GatherTemplate -> {
                Timber.d("GatherTemplate as breakWind")
                context.respond(processedEdges.last())
            }

            is GatherAllMatsForServer -> {
                Timber.d("GatherAllMatsForServer as breakWind")
                // Builds a fresh edge from the message frame and sends it with every stored edge
                // and mask. The low-score flag is always false here.
                val edge = prepareEdge(message.brightness, message.bwSource, message.source)
                context.respond(MinionSpitsBack(edge, processedEdges, masks, false))
            }

            is LogoDetectionStatusServerPush -> {
                Timber.d("LogoDetectionStatusServerPush as breakWind")
                val bwSource = message.bwSource
                val source = message.source
                val brightness = message.brightness
                // Same shape as the noWind gate with looser numbers: refused only when brightness
                // is at least 160 and either at most one earlier refusal or brightness of at least
                // 200, and no coin flip or leniency saves it.
                if (brightness >= 160 && (overbrightCount <= 1 || brightness >= 200) && !Random.nextBoolean() && !maxLeniency) {
                    overbrightCount++
                    Timber.e("too bright to continue a foundation, overbrightCounter $overbrightCount")
                    context.respond(-1)
                    return
                }
                bwSourceMats.add(bwSource)
                sourceMats.add(source)
                val edge = prepareEdge(brightness, bwSource, source)
                processedEdges.add(edge)
                roundCount++
                context.respond(0)
                // Two edges are stored at this point, which windy needs as history for its
                // intersections.
                behavior.become { windy(this) }
                overbrightCount = 0
            }

            is LogoDetectionStatus -> {
                val bwSource = message.bwSource
                val source = message.source
                val brightness = message.brightness
                Timber.d("LogoDetectionStatus breakWind, croppedTemplated $cropTemplate")
                // Acceptance mirror of the refusal test in the server-push branch. Brightness 170
                // after two refusals is accepted, while 210 relies on the coin flip or leniency.
                if (brightness < 160 || overbrightCount > 1 && brightness < 200 || Random.nextBoolean() || maxLeniency) {
                    bwSourceMats.add(bwSource)
                    sourceMats.add(source)
                    val edge = prepareEdge(brightness, bwSource, source)
                    processedEdges.add(edge)
                    roundCount++
                    context.respond(0)
                    behavior.become { windy(this) }
                    overbrightCount = 0
                } else {
                    overbrightCount++
                    Timber.e("too bright to continue a foundation, overbrightCounter $overbrightCount")
                    context.respond(-1)
                }
            }
        }
    }

    /**
     * Scoring state. Each new frame's edge is masked by the chosen template and matched against
     * it. Replies are point counts, and the running average feeds later threshold proposals. It
     * expects bestTemplates to be non-empty.
     */
    private suspend fun gale(context: Context) {
        when (val message = context.message) {
            is SetNoTemplateCropping -> cropTemplate = false

            is EnableRefusalOfBleaching -> {
                Timber.d("EnableRefusalOfBleaching as gale")
                refuseBleaching = message.enabled
                // Turning refusal on sends the actor back to windy to build templates without the
                // bleaching step. Turning it off only stores the flag.
                if (refuseBleaching) {
                    behavior.become { windy(this) }
                }
            }

            is ForceCheckLogoMatch -> {
                Timber.d("ForceCheckLogoMatch as gale")
                val edge = message.edge
                Timber.d("edgeSrc rows as gale : ${edge.rows()}")
                Timber.d("template rows as gale : ${bestTemplates.last().rows()}")
                // Always uses the newest stored template, not bestTemplate.
                context.respond(crackAndMunchMatching(edge, bestTemplates.last()))
            }

            is EnableMaxLeniency -> maxLeniency = true

            is GatherTemplate -> {
                Timber.d("GatherTemplate as gale")
                context.respond(bestTemplates.last())
            }

            is GatherLastXY -> context.respond(boundingRect)

            is AmIWindy -> context.respond(false)

            is GatherLastEdge -> {
                Timber.d("GatherLastEdge as gale")
                // Prefers lastEdge, then the newest stored edge. If both are missing the empty
                // lastEdge is still sent.
                if (lastEdge.rows() != 0) {
                    context.respond(lastEdge)
                } else if (processedEdges.isNotEmpty()) {
                    Timber.d("last edge was empty so giving fallback")
                    context.respond(processedEdges.last())
                } else {
                    context.respond(lastEdge)
                }
            }

            is RunningWellAverage -> {
                // Proposes a threshold from recent gale scores when they beat the stored average
                // with more than two samples, or when more than five samples exist. Every copy of
                // the maximum is excluded. Example: [300,280,100,290,310,320] gives 1280/5 = 256;
                // 100 lies in 85.3..128, so the threshold drops to 100, which is not above 150, so
                // scores.average() is sent.
                if (runningAverage.average() > scores.average() && runningAverage.size > 2 || runningAverage.size > 5) {
                    // If all entries equal the maximum the filtered list is empty, and its average
                    // is NaN. A NaN fails both the range test and the greater-than-150 test, so
                    // the stored average is sent.
                    var potentialThresh = runningAverage.filter { it != runningAverage.max() }.average()
                    Timber.d("RunningWellAverage $potentialThresh")
                    val lowest = runningAverage.min().toDouble()
                    // lowestAgain reads the same unchanged minimum. Inside this range the minimum
                    // is at most half the threshold, so for a positive threshold it always
                    // replaces it.
                    if (lowest in potentialThresh / 3..potentialThresh / 2) {
                        val lowestAgain = runningAverage.min().toDouble()
                        if (potentialThresh > lowestAgain) {
                            potentialThresh = lowestAgain
                        }
                    }
                    Timber.d("finalPotentialNewThresh $potentialThresh")
                    // The window is emptied after every proposal, so the next proposal needs fresh
                    // gale rounds.
                    runningAverage.clear()
                    if (potentialThresh > 150.0) {
                        context.respond(potentialThresh)
                    } else {
                        context.respond(scores.average())
                    }
                } else {
                    Timber.d("RunningWellAverage uses simple average instead")
                    // Fallbacks in order: average of scores without their maximum, then the
                    // running average, then the fixed floor 150. Each candidate is used only when
                    // above 150. The reply is a Double in every branch except the literal 150,
                    // which is an Int.
                    val withoutBest = scores.filter { it != scores.max() }
                    if (withoutBest.average() > 150.0) {
                        context.respond(withoutBest.average())
                    } else if (runningAverage.average() > 150.0) {
                        context.respond(runningAverage.average())
                    } else {
                        context.respond(150)
                    }
                }
            }

            is GatherAllMatsForServer -> {
                Timber.d("GatherAllMatsForServer as gale (should never happen if discovered and points>50)")
                val edge = prepareEdge(message.brightness, message.bwSource, message.source)
                // The flag is true when the stored scores average below 150. With an empty score
                // list the average is NaN and the flag is false.
                context.respond(MinionSpitsBack(edge, processedEdges, masks, scores.average() < 150.0))
            }

            is LogoDetectionStatusServerPush -> {
                Timber.d("LogoDetectionStatusServerPush as gale (used to should happen once - via isLogoDiscovered then after isLogoDetected bypass this)")
                val edge = prepareEdge(message.brightness, message.bwSource, message.source)

                // Finds the index of the highest score. Ties keep the earliest index, and -2
                // remains when scores is empty.
                var bestHitter = -2
                var bestScore = -1
                scores.forEachIndexed { index, score ->
                    if (score > bestScore) {
                        bestScore = score
                        bestHitter = index
                    }
                }
                var template = bestTemplate
                val inadequateSplit = Random.nextBoolean() && scores.average() < 150.0
                // Falls back to the newest stored template when bestTemplate has almost no width,
                // on a coin flip while the average is below 150, or under leniency before a
                // contour match.
                if (bestTemplate.arrayWidth() < 2 || inadequateSplit || maxLeniency && !contourMatched) {
                    Timber.e("avoided empty first gale munch (wont work on first run), inadaquite split perhaps $inadequateSplit, leni $maxLeniency")
                    template = bestTemplates.last()
                    Timber.d("set best to check against")
                }
                // Only the first gale round after windy (phase 0) re-picks the template by best
                // score, and only when the average exceeds 150. The modulo keeps the index in
                // range if the two lists differ in length.
                if (bestHitter >= 0 && phase == 0 && scores.average() > 150.0) {
                    Timber.d("it's blowing a gale and we are using bestHitter from discovery: $bestHitter")
                    template = bestTemplates[bestHitter % bestTemplates.size]
                    bestTemplate = template
                    Timber.d("set best to check against again ${bestHitter % bestTemplates.size}")
                }
                // A contour template overrides the choice in phase 0 unless the split already
                // failed. Scores are reset to 150 and 151, an average of 150.5, so later checks
                // against 150 treat the split as adequate.
                if (contourTemplate.arrayWidth() > 0 && phase == 0 && !unsplitFallback) {
                    Timber.e("got ourselves a better contour match, hold your horses!")
                    template = contourTemplate
                    bestTemplate = template
                    contourMatched = true
                    scores.clear()
                    scores.add(150)
                    scores.add(151)
                }
                val dilatedTemplate = Mat()
                // Dilates the chosen template with a rectangular structuring element and uses the
                // result as a mask for the edge.
                opencv_imgproc.dilate(template, dilatedTemplate, opencv_imgproc.getStructuringElement(0, Size(1, 1)))

                val templateMasked = Mat()
                val bestMasked = Mat()
                // bestMasked keeps only the edge pixels under bestTemplate. If bestTemplate is
                // empty, bestMasked stays an empty Mat.
                if (!bestTemplate.empty()) {
                    val dilatedBest = Mat()
                    Timber.d("using bestTemplateAtStart")
                    opencv_imgproc.dilate(bestTemplate, dilatedBest, opencv_imgproc.getStructuringElement(0, Size(1, 1)))
                    opencv_core.bitwise_and(edge, edge, bestMasked, dilatedBest)
                    dilatedBest.close()
                } else {
                    Timber.e("template at start was no where to be seen, indicates it was never set on first gale")
                }
                // templateMasked is computed only as one of the lastEdge candidates. It is not
                // assessed.
                opencv_core.bitwise_and(edge, edge, templateMasked, dilatedTemplate)

                // The score compares the edge restricted to bestTemplate with the chosen template.
                // A negative result means the match could not be computed and is reported as -1.
                val assessment = crackAndMunchMatching(bestMasked, template)
                val count = phase
                val step = count % 3
                // rotate which edge is handed out as the last edge
                lastEdge = if (step == 1) bestMasked else if (step == 2) edge else templateMasked
                // phase grows until windy sets it back to 0. Example: phase 4 gives step 1, so
                // bestMasked becomes lastEdge and the next round uses step 2.
                phase = count + 1
                if (assessment >= 0) {
                    // Scores above the stored average, and every step-1 score, enter the running
                    // window. Adding then trimming keeps at most six entries.
                    if (assessment > scores.average() || step == 1) {
                        runningAverage.add(assessment)
                        if (runningAverage.size > 6) {
                            runningAverage.removeFirst()
                        }
                    }
                    context.respond(assessment)
                    Timber.d("assessment for qd $corner is $assessment")
                } else {
                    context.respond(-1)
                }
            }

            is LogoDetectionStatus -> {
                // Same scoring as the server-push branch, with these differences: leniency alone
                // forces the fallback template, the phase-0 best-score pick ignores the average,
                // the contour switch ignores unsplitFallback and does not set contourMatched, and
                // equal-to-average scores also enter the window.
                val qualityDrop = message.qualityDrop
                val edge = prepareEdge(message.brightness, message.bwSource, message.source)

                var bestHitter = -2
                var bestScore = -1
                scores.forEachIndexed { index, score ->
                    if (score > bestScore) {
                        bestScore = score
                        bestHitter = index
                    }
                }
                var template = bestTemplate
                val inadequateSplit = Random.nextBoolean() && scores.average() < 150.0
                if (bestTemplate.arrayWidth() < 2 || inadequateSplit || maxLeniency) {
                    Timber.e("avoided empty first gale munch (wont work on first run)")
                    template = bestTemplates.last()
                    Timber.d("set best to check against")
                }
                if (bestHitter >= 0 && phase == 0) {
                    Timber.d("it's blowing a gale and we are using bestHitter from discovery: $bestHitter")
                    template = bestTemplates[bestHitter % bestTemplates.size]
                    bestTemplate = template
                    Timber.d("set best to check against again")
                }
                if (contourTemplate.arrayWidth() > 0 && phase == 0) {
                    Timber.e("got ourselves a better contour match, hold your horses!")
                    template = contourTemplate
                    bestTemplate = template
                    scores.clear()
                    scores.add(150)
                    scores.add(151)
                }
                val dilatedTemplate = Mat()
                opencv_imgproc.dilate(template, dilatedTemplate, opencv_imgproc.getStructuringElement(0, Size(1, 1)))

                val templateMasked = Mat()
                val bestMasked = Mat()
                if (!bestTemplate.empty()) {
                    val dilatedBest = Mat()
                    Timber.d("using bestTemplateAtStart")
                    opencv_imgproc.dilate(bestTemplate, dilatedBest, opencv_imgproc.getStructuringElement(0, Size(1, 1)))
                    opencv_core.bitwise_and(edge, edge, bestMasked, dilatedBest)
                    dilatedBest.close()
                }
                opencv_core.bitwise_and(edge, edge, templateMasked, dilatedTemplate)

                // With qualityDrop, bestMasked gets an extra dilation before matching.
                if (qualityDrop) {
                    Timber.d("drop in quality causes dilation on processed edge for easier matching")
                    opencv_imgproc.dilate(bestMasked, bestMasked, opencv_imgproc.getStructuringElement(0, Size(1, 1)))
                }
                val assessment = crackAndMunchMatching(bestMasked, template)
                val count = phase
                val step = count % 3
                lastEdge = if (step == 1) bestMasked else if (step == 2) edge else templateMasked
                phase = count + 1
                if (assessment >= 0) {
                    if (assessment >= scores.average() || step == 1) {
                        runningAverage.add(assessment)
                        if (runningAverage.size > 6) {
                            runningAverage.removeFirst()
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
     * Template-building state, entered after two accepted edges. Rounds whose score passes the
     * steam-roll test store a template, mask, edge and score. After six stored scores the actor
     * moves to gale. Very weak first results reset it to noWind.
     */
    private suspend fun windy(context: Context) {
        when (val message = context.message) {
            is SetNoTemplateCropping -> cropTemplate = false

            is ForceCheckLogoMatch -> {
                Timber.d("ForceCheckLogoMatch as windy")
                val edge = message.edge
                Timber.d("edgeSrc rows as windy : ${edge.rows()}")
                // Without any stored template, -3 is sent instead of a match.
                if (bestTemplates.isNotEmpty()) {
                    Timber.d("template rows as windy : ${bestTemplates.last().rows()}")
                    context.respond(crackAndMunchMatching(edge, bestTemplates.last()))
                    return
                }
                Timber.d("template rows as windy.empty : ${processedEdges.last().rows()}")
                context.respond(-3)
            }

            is EnableMaxLeniency -> maxLeniency = true

            is GatherLastXY -> context.respond(boundingRect)

            is AmIWindy -> context.respond(true)

            is GatherLastEdge -> {
                Timber.d("GatherLastEdge as windy, slpit? $enableLogoContourSplit && ")
                // Prefers the newest contour debug visual, then on a coin flip a non-empty
                // lastEdge, then the newest mask, and finally lastEdge even if empty.
                if (contourMats.isNotEmpty()) {
                    context.respond(contourMats.last())
                } else if (Random.nextBoolean() && lastEdge.rows() != 0) {
                    context.respond(lastEdge)
                } else if (masks.isNotEmpty()) {
                    context.respond(masks.last())
                } else {
                    context.respond(lastEdge)
                }
            }

            is GatherTemplate -> {
                Timber.d("GatherTemplate as windy")
                if (bestTemplates.isNotEmpty()) {
                    Timber.d("GatherTemplate as windy giving last cleaner bleach mat of corner $corner")
                    context.respond(bestTemplates.last())
                    return
                }
                Timber.d("GatherTemplate as windy, lastResort give away the proc")
                // Expects at least one stored edge, which breakWind guarantees before windy
                // starts.
                context.respond(processedEdges.last())
            }

            is GatherAllMatsForServer -> {
                Timber.d("GatherAllMatsForServer as windy")
                val edge = prepareEdge(message.brightness, message.bwSource, message.source)
                // The flag marks a stored score average below 150. With no scores it is NaN and
                // the flag is false.
                context.respond(MinionSpitsBack(edge, processedEdges, masks, scores.average() < 150.0))
            }

            is LogoDetectionStatusServerPush -> {
                Timber.d("LogoDetectionStatusServerPush as windy (after mats gathered and sent to server)")
                val bwSource = message.bwSource
                val source = message.source
                val brightness = message.brightness
                val forceAssess = message.forceAssess
                val serverEdge = message.serverEdge
                val serverTemplate = message.serverTemplate
                val serverMask = message.serverMask
                val processed = prepareEdge(brightness, bwSource, source)

                // Without a server template or edge, continuing needs a stored template and more
                // than three rounds. Otherwise the reply is -1 and nothing is stored.
                if (serverTemplate.rows() == 0 || serverEdge.rows() == 0) {
                    if (bestTemplates.isNotEmpty() && roundCount > 3) {
                        Timber.d("continuing on: after rolling ($roundCount) testing to see if server provided mats are completely necessary if server died or worked well")
                        behavior.become { gale(this) }
                        // The substitute score is 80% of the average of distinct scores, or the
                        // single score. Example: [200,200,250] gives distinct [200,250], average
                        // 225, times 0.8 = 180.
                        val fakePoints = if (scores.size > 1) {
                            (scores.distinct().average() * 0.8).toInt()
                        } else {
                            scores.first()
                        }
                        if (enableLogoContourSplit) {
                            if (contourTemplate.arrayWidth() > 0) {
                                val masked = Mat()
                                // Looks for the best score among all but the newest. take(size -
                                // 1) is empty when only one score exists, and max() expects at
                                // least one element.
                                val bestIndexSoFar = scores.indexOf(scores.take(scores.size - 1).max())
                                // Aligns the tail of processedEdges with scores. With 6 edges, 4
                                // scores and best index 1, the offset is 2, so edge 3 is used.
                                val bestProcessed = processedEdges[(processedEdges.size - scores.size).coerceAtLeast(0) + bestIndexSoFar]
                                val dilatedContour = Mat()
                                Timber.d("using confidentBestGuessOfContouredPartLogoTemplate to test assess, bestIn dexSoFar $bestIndexSoFar")
                                opencv_imgproc.dilate(contourTemplate, dilatedContour, opencv_imgproc.getStructuringElement(0, Size(1, 1)))
                                opencv_core.bitwise_and(bestProcessed, bestProcessed, masked, dilatedContour)
                                dilatedContour.close()
                                val quickPoints = crackAndMunchMatching(masked, contourTemplate)
                                Timber.d("sending back quickpoints from crackmunch $quickPoints")
                                // A contour score above 150 is sent and the early return skips the
                                // trimming and the window clear below.
                                if (quickPoints > 150) {
                                    context.respond(quickPoints)
                                    return
                                }
                                Timber.e("points too small, hoping for unsplit to save us $quickPoints")
                                // Marks the split as failed, which stops gale server-push rounds
                                // from switching to contourTemplate, and sends the substitute
                                // score instead.
                                unsplitFallback = true
                                context.respond(fakePoints)
                            } else {
                                context.respond(150)
                            }
                        } else {
                            context.respond(fakePoints)
                        }
                        Timber.e("fakeSendBackPointsUntestedReally $fakePoints")
                        Timber.e("assessmentLog $scores")
                        // Drops the oldest score and template together so their indices stay
                        // paired.
                        if (scores.size > 1 && bestTemplates.size > 1) {
                            scores.removeFirst()
                            if (bestTemplates.size > 1) {
                                bestTemplates.removeFirst()
                            }
                        }
                        Timber.e("final assessmentLog $scores")
                        runningAverage.clear()
                        return
                    }
                    Timber.e("no template/edge given by server by which to test the edge")
                    context.respond(-1)
                    return
                }

                bwSourceMats.add(bwSource)
                val start = System.nanoTime()
                // Scores the server's edge against the server's template. The new frame's own edge
                // is stored only if the round passes the steam-roll test.
                var assessment = crackAndMunchMatching(serverEdge, serverTemplate)
                Timber.d("assessment time: ${(System.nanoTime() - start) / 1E6} ms")
                lastEdge = serverEdge
                Timber.d("qd $corner - rollingStoneNoMoss $roundCount")

                // A round passes when it comes close to the running level: above 70% of an average
                // over 300, above 90% (or 80% on a coin flip) of an average of 100 to 300, or
                // above 60% of an average of 100 to 500 under leniency. Example: average 250 lets
                // 230 through and 210 only on the coin flip. With no scores the average is NaN and
                // only the roundCount == 2 rule can pass.
                val steamRoll: Boolean = if (scores.isNotEmpty() && scores.average().toInt() > 300 && assessment > scores.average().toLong() * 0.7) {
                    true
                } else if (scores.isNotEmpty() && scores.average().toInt() in 100..300 &&
                    (assessment > scores.average() * 0.9 || Random.nextBoolean() && assessment > scores.average() * 0.8)) {
                    true
                } else if (maxLeniency && scores.average().toInt() in 100..500 && assessment > scores.average() * 0.6) {
                    true
                } else {
                    roundCount == 2 && assessment >= 100
                }
                Timber.d("steamRollOverFinalMaskImprovingProcess $steamRoll for corner $corner avg ${scores.average()}, size ${scores.size}, this ass $assessment")

                if (!steamRoll) {
                    // Weak outcome: either the score is below 100, or at most one score exists
                    // without forced assessment. Such rounds reply 0 and may restart or thicken
                    // lines. Other failed rounds send the raw assessment.
                    if (scores.size <= 1 && !forceAssess || assessment < 100) {
                        Timber.d("corner $corner shall soon respond in kind ")
                        Timber.d("corner $corner le size ${scores.size}")
                        Timber.d("corner $corner le assessment $assessment")
                        // A dim frame scoring 0 to 33 with nothing stored restarts immediately.
                        // cropTemplate is cleared after reset because reset sets it back to true.
                        if (brightness < 170 && assessment in 0 until 34 && scores.size == 0) {
                            Timber.d("looking very failurific in corner $corner (score $assessment), def restart very quickly if chance to exist in secondchance draw")
                            reset()
                            cropTemplate = false
                            behavior.become { noWind(this) }
                        } else if (assessment in 15 until 100 && (scores.isNotEmpty() && scores.max() < 99 || maxLeniency && scores.isEmpty())) {
                            Timber.d("lowPointsSmallLogo in corner $corner (score $assessment), thicker lines for second chance")
                            thickLines = true
                        } else if (scores.size == 0) {
                            Timber.d("looking very failurific in corner $corner (score $assessment), def restart standard")
                            reset()
                            behavior.become { noWind(this) }
                        }
                        Timber.d("corner $corner responding in kind")
                        context.respond(0)
                    } else {
                        Timber.d("corner $corner responding reasonably with $assessment")
                        context.respond(assessment)
                    }
                } else {
                    // Refreshes boundingRect, contourTemplate and the contour visuals from the
                    // server mats before the score is stored.
                    doBoundingGatherData(serverEdge, serverTemplate)
                    // A contour template that beats 200 on the server edge replaces the round's
                    // score.
                    if (enableLogoContourSplit && contourTemplate.arrayWidth() > 0) {
                        val reassessment = crackAndMunchMatching(serverEdge, contourTemplate)
                        Timber.d("ressass ($reassessment) against an old best split template that proc maybe failed this one")
                        if (reassessment > 200) {
                            assessment = reassessment
                        }
                    }
                    // Server template, mask and the locally prepared edge are stored as one round.
                    scores.add(assessment)
                    Timber.d("assessment for qd $corner (windy) is $assessment - aLogSize ${scores.size}")
                    bestTemplates.add(serverTemplate)
                    masks.add(serverMask)
                    processedEdges.add(processed)
                    roundCount++
                    if (bwSourceMats.size > 6) {
                        bwSourceMats.removeFirst()
                    }
                    if (processedEdges.size > 6) {
                        processedEdges.removeFirst()
                    }
                    // Sets phase back to 0 so the next gale round re-picks its template.
                    phase = 0
                    if (masks.size > 6) {
                        masks.removeFirst()
                    }
                    if (contourMats.size > 6) {
                        contourMats.removeFirst()
                    }
                    // Forced assessment replies with the raw score and never moves to gale.
                    if (forceAssess) {
                        Timber.d("under force assessment")
                        context.respond(assessment)
                    } else if (scores.size == 6) {
                        scores.removeFirst()
                        if (bestTemplates.size > 1) {
                            bestTemplates.removeFirst()
                        }
                        behavior.become { gale(this) }
                        context.respond(scores.average().toInt())
                    } else if (scores.size >= 6 && assessment > scores.average() / 2) {
                        context.respond(scores.average().toInt())
                        behavior.become { gale(this) }
                    } else {
                        // Otherwise replies with 70% of the average of scores without their
                        // maximum. Example: [180,220,200] excludes 220, giving 190 × 0.7 = 133.
                        context.respond((scores.filter { it != scores.max() }.average() * 0.7).toInt())
                    }
                    // These trims run after the reply, so the average sent above can include a
                    // seventh score.
                    if (templates.size > 6) {
                        templates.removeFirst()
                    }
                    if (bestTemplates.size > 6) {
                        bestTemplates.removeFirst()
                    }
                    if (scores.size > 6) {
                        scores.removeFirst()
                    }
                }
            }

            is LogoDetectionStatus -> {
                Timber.d("LogoDetectionStatus as windy (needs to be proprietary for server eyes only)")
                val bwSource = message.bwSource
                val source = message.source
                val brightness = message.brightness
                val forceAssess = message.forceAssess
                // The local path builds the template on the device from the frame history instead
                // of from server mats.
                bwSourceMats.add(bwSource)
                Timber.e("forceAssess? $forceAssess")
                val processed = prepareEdge(brightness, bwSource, source)
                val start = System.nanoTime()
                // blasted keeps the new edge only where the stored edges allow, and doubleBlasted
                // repeats that against the stored masks.
                val blasted = andWithAllThatCameBefore(processed)
                val doubleBlasted = andWithAllThatCameBeforeDoubleUp(blasted)
                Timber.d("blastTime time: ${(System.nanoTime() - start) / 1E6} ms")

                val cleaned = Mat()
                val cleanedEdge = Mat()
                val smallDilated = Mat()
                val bigDilated = Mat()
                val betterEdge = Mat()
                val betterTemplate = Mat()
                // Median blur followed by erode and dilate produces the cleanup mask. With refusal
                // on, cleaned stays an empty Mat, which OpenCV treats as no mask, so cleanedEdge
                // equals doubleBlasted.
                if (!refuseBleaching) {
                    opencv_imgproc.medianBlur(doubleBlasted, cleaned, 3)
                    opencv_imgproc.erode(cleaned, cleaned, opencv_imgproc.getStructuringElement(0, Size(1, 1)))
                    opencv_imgproc.dilate(cleaned, cleaned, opencv_imgproc.getStructuringElement(0, Size(1, 1)))
                } else {
                    Timber.e("refusal mode is engaged")
                }
                opencv_core.bitwise_and(doubleBlasted, doubleBlasted, cleanedEdge, cleaned)
                Timber.d("cleaned, lets go, assLog size ${scores.size} for corner $corner")
                // The wider 25x25 kernel is used while the average is below 150. With no scores
                // the average is NaN, the test fails, and the 17-wide, 9-high kernel is used.
                if (scores.average() < 150.0) {
                    opencv_imgproc.dilate(cleanedEdge, bigDilated, opencv_imgproc.getStructuringElement(0, Size(25, 25)))
                } else {
                    opencv_imgproc.dilate(cleanedEdge, bigDilated, opencv_imgproc.getStructuringElement(0, Size(17, 9)))
                }
                opencv_imgproc.dilate(cleanedEdge, smallDilated, opencv_imgproc.getStructuringElement(0, Size(7, 7)))
                // betterEdge is the new edge limited to a 7x7 neighbourhood of the cleaned edge.
                opencv_core.bitwise_and(processed, processed, betterEdge, smallDilated)
                // betterTemplate is the doubly intersected edge within the larger dilated area. It
                // is both scored and stored as the next template.
                opencv_core.bitwise_and(doubleBlasted, doubleBlasted, betterTemplate, bigDilated)

                val blastEnd = System.nanoTime()
                Timber.d("blast&embiggenbothTime time: ${(blastEnd - start) / 1E6} ms")
                val assessment = crackAndMunchMatching(betterEdge, betterTemplate)
                Timber.d("assessment time: ${(System.nanoTime() - blastEnd) / 1E6} ms")
                lastEdge = betterEdge

                // Same steam-roll rules as the server branch, except the first test compares the
                // exact average rather than its integer part.
                val steamRoll: Boolean = if (scores.isNotEmpty() && scores.average() > 300.0 && assessment > scores.average() * 0.7) {
                    true
                } else if (scores.isNotEmpty() && scores.average().toInt() in 100..300 &&
                    (assessment > scores.average() * 0.9 || Random.nextBoolean() && assessment > scores.average() * 0.8)) {
                    true
                } else if (maxLeniency && scores.average().toInt() in 100..500 && assessment > scores.average() * 0.6) {
                    true
                } else {
                    roundCount == 2 && assessment >= 100
                }
                Timber.d("steamRollOverFinalMaskImprovingProcess $steamRoll for corner $corner avg ${scores.average()}")

                // Failed rounds store nothing and return early, with the same restart and
                // thick-line rules as the server branch.
                if (!steamRoll) {
                    if (scores.size <= 1 && !forceAssess || assessment < 100) {
                        Timber.d("corner $corner shall soon respond in kind ")
                        Timber.d("corner $corner le size ${scores.size}")
                        Timber.d("corner $corner le assessment $assessment")
                        if (brightness < 170 && assessment in 0 until 34 && scores.size == 0) {
                            Timber.d("looking very failurific in corner $corner (score $assessment), def restart very quickly if chance to exist in secondchance draw")
                            reset()
                            cropTemplate = false
                            behavior.become { noWind(this) }
                        } else if (assessment in 15 until 100 && (scores.isNotEmpty() && scores.max() < 99 || maxLeniency && scores.isEmpty())) {
                            Timber.d("lowPointsSmallLogo in corner $corner (score $assessment), thicker lines for second chance")
                            thickLines = true
                        } else if (scores.size == 0) {
                            Timber.d("looking very failurific in corner $corner (score $assessment), def restart standard")
                            reset()
                            behavior.become { noWind(this) }
                        }
                        Timber.d("corner $corner responding in kind")
                        context.respond(0)
                        return
                    }
                    Timber.d("corner $corner responding reasonably")
                    context.respond(assessment)
                    return
                }

                // From here the round passed. The template is stored before contour analysis so it
                // stays paired with the score added below.
                bestTemplates.add(betterTemplate)
                val hierarchy = Mat()
                val contours = MatVector()
                val tinyContours = MatVector()
                val wideDilated = Mat()
                val tinyDilated = Mat()
                // Two contour passes: a wide 25x15 dilation merges the logo into large blobs for
                // the bounding box, and the tunable square dilation keeps smaller parts apart for
                // splitting.
                opencv_imgproc.dilate(betterEdge, wideDilated, opencv_imgproc.getStructuringElement(0, Size(25, 15)))
                Timber.d("dynamicDialate $dilateSize")
                val size = dilateSize
                opencv_imgproc.dilate(betterEdge, tinyDilated, opencv_imgproc.getStructuringElement(0, Size(size, size)))
                // findContours runs with the retrieval mode that lists all contours without
                // hierarchy and with simple chain compression.
                opencv_imgproc.findContours(wideDilated, contours, hierarchy, 1, 2)
                opencv_imgproc.findContours(tinyDilated, tinyContours, hierarchy, 1, 2)
                val contourCount = contours.size()
                val tinyCount = tinyContours.size()
                val visual = Mat(betterTemplate.rows(), betterTemplate.cols(), opencv_core.CV_8UC3)
                Timber.d("Countour count $contourCount")
                Timber.d("Countour count tiny (corner $corner) $tinyCount")
                val white = Scalar(255.0, 255.0, 255.0, 0.0)
                val red = Scalar(0.0, 0.0, 255.0, 0.0)
                val blue = Scalar(255.0, 0.0, 0.0, 0.0)
                val worthyContours = MatVector()
                // The split runs only when enabled. contourTemplates is rebuilt from the current
                // frame.
                if (tinyCount > 0L && enableLogoContourSplit) {
                    contourTemplates.clear()
                    var rightmostTemplate = Mat()
                    var leftmostTemplate = Mat()
                    var found = false
                    var leftmostSoFar = 111111
                    var leftmostIndex = -1
                    var bottommostSoFar = -1
                    var rightmostIndex = -1
                    var rightmostSoFar = -1
                    var worthy = 0
                    for (index in 0L until tinyCount) {
                        try {
                            // Contours are examined only while at most 20 have been accepted.
                            // Later ones are logged and skipped.
                            if (worthy in 0..20) {
                                val cropped = Mat()
                                val rect = opencv_imgproc.boundingRect(tinyContours.get(index))
                                // Only bounding boxes taller and wider than 20 pixels count. Each
                                // one masks betterTemplate down to its box.
                                if (rect.height() > 20 && rect.width() > 20) {
                                    val mask = Mat(betterEdge.rows(), betterEdge.cols(), opencv_core.CV_8UC1, Scalar(0.0))
                                    opencv_imgproc.rectangle(mask, rect.tl(), rect.br(), white, -1, 0, 0)
                                    opencv_core.bitwise_and(betterTemplate, betterTemplate, cropped, mask)
                                    Timber.d("created a possibly better contour aligned template $index")
                                    Timber.d("boundRectOfThisContour.tl().x() ${rect.tl().x()}")
                                    Timber.d("boundRectOfThisContour.tl().y() ${rect.tl().y()}")
                                    Timber.d("boundRectOfThisContour.br().x() ${rect.br().x()}")
                                    Timber.d("boundRectOfThisContour.br().y() ${rect.br().y()}")
                                    contourTemplates.add(cropped)
                                    val contourRect = opencv_imgproc.boundingRect(tinyContours.get(index))
                                    opencv_core.bitwise_and(betterEdge, betterEdge, visual, tinyDilated)
                                    opencv_imgproc.drawContours(visual, tinyContours, -1, blue)
                                    opencv_imgproc.rectangle(visual, contourRect.tl(), contourRect.br(), red)
                                    found = true
                                    // For corners 1 and 3 the box reaching furthest right wins,
                                    // and ties go to the later contour.
                                    if ((corner == 3 || corner == 1) && rect.br().x() >= rightmostSoFar) {
                                        Timber.d("rightmostSoFarPoint exceeded $index, $rightmostSoFar < ${rect.br().x()} ")
                                        rightmostSoFar = rect.br().x()
                                        rightmostTemplate = cropped
                                        rightmostIndex = worthy
                                    } else if (corner == 3 && rect.br().y() <= bottommostSoFar) {
                                        Timber.d("bottommostSoFarPoint exceeded $index, $bottommostSoFar")
                                        bottommostSoFar = rect.br().y()
                                    }
                                    // For corners 0 and 2 the box starting furthest left wins, and
                                    // ties go to the later contour.
                                    if ((corner == 0 || corner == 2) && rect.tl().x() <= leftmostSoFar) {
                                        Timber.d("leftmostSoFarPoint exceeded $index, $rightmostSoFar")
                                        leftmostSoFar = rect.tl().x()
                                        leftmostTemplate = cropped
                                        leftmostIndex = worthy
                                    } else if (corner == 2 && rect.tl().y() <= bottommostSoFar) {
                                        Timber.d("bottommostSoFarPoint exceeded $index, $bottommostSoFar")
                                        bottommostSoFar = rect.tl().y()
                                    }
                                    worthyContours.put(tinyContours.get(index))
                                    worthy++
                                }
                            } else {
                                Timber.e("too many notes")
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // The current size is kept when the accepted count fits the contour count,
                    // e.g. 6 contours with 3 accepted. Otherwise the size follows the contour
                    // count: 10 contours with 1 accepted gives 10.
                    if (tinyCount in 1L until 5L && worthy in 2 until 4) {
                        dilateSize = dilateSize
                    } else if (tinyCount in 1L until 7L && worthy in 2 until 5) {
                        dilateSize = dilateSize
                    } else if (tinyCount in 1L until 9L && worthy in 2 until 9) {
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
                    // Only a successful split updates contourTemplate and adds its visual.
                    if (found) {
                        contourMats.add(visual)
                        Timber.d("final worthy countour count $worthy")
                        if (worthy > 0) {
                            if ((corner == 3 || corner == 1) && rightmostIndex >= 0) {
                                contourTemplate = rightmostTemplate
                                Timber.e("got ourselves a bottom right most on corner 3 or 1! $corner")
                            } else if ((corner == 0 || corner == 2) && leftmostIndex >= 0) {
                                contourTemplate = leftmostTemplate
                                Timber.e("got ourselves a bottom right most on corner 3 or 1!")
                            }
                        } else {
                            contourTemplate = Mat()
                        }
                    }
                }

                // Picks the wide contour with the most stored points (its Mat size area is the
                // point count), not the largest enclosed area. Ties go to the later index.
                if (contourCount > 0L) {
                    val rectsVisual = Mat(betterTemplate.rows(), betterTemplate.cols(), opencv_core.CV_8UC3)
                    val contoursVisual = Mat(betterEdge.rows(), betterEdge.cols(), opencv_core.CV_8UC3)
                    val outlineBlue = Scalar(255.0, 0.0, 0.0, 0.0)
                    val outlineRed = Scalar(0.0, 0.0, 255.0, 0.0)
                    var highScore = -1
                    opencv_imgproc.drawContours(contoursVisual, contours, -1, outlineBlue)
                    var bestIndex = 0L
                    for (index in 0L until contourCount) {
                        val contourSize = contours.get(index).size()
                        val area = contourSize.area()
                        Timber.d("determine highest scores for $index: $contourSize")
                        if (area > 0 && area >= highScore) {
                            Timber.d("new high score for $index: $area")
                            bestIndex = index
                            highScore = area
                        }
                        val rect = opencv_imgproc.boundingRect(contours.get(index))
                        opencv_imgproc.rectangle(rectsVisual, rect.tl(), rect.br(), outlineRed)
                    }
                    val best = opencv_imgproc.boundingRect(contours.get(bestIndex))
                    Timber.d("boundingRect ${best.x()} ${best.y()} ${best.height()} ${best.width()}")
                    // Boxes no taller than 20 or no wider than 30 leave boundingRect unchanged.
                    if (best.height() > 20 && best.width() > 30) {
                        opencv_imgproc.rectangle(contoursVisual, best.tl(), best.br(), outlineRed)
                        boundingRect = intArrayOf(best.x(), best.y(), best.height(), best.width())
                        Timber.d("betterBoundingRectXYHW ${boundingRect.contentToString()}")
                        Timber.d("betterEdge.rows() ${betterEdge.rows()}")
                        Timber.d("betterEdge.cols() ${betterEdge.cols()}")
                        Timber.d("some.rows() ${bwSource.rows()}")
                        Timber.d("some.cols() ${bwSource.cols()}")
                    } else {
                        Timber.d("too small to bother with blocking a likely false boundary")
                    }
                }

                // doubleBlasted and blasted join the history that later rounds intersect against.
                templates.add(doubleBlasted)
                Timber.d("masks are improving")
                scores.add(assessment)
                Timber.d("assessment for qd $corner (windy) is $assessment - aLogSize ${scores.size}")
                masks.add(blasted)
                roundCount++
                if (bwSourceMats.size > 6) {
                    bwSourceMats.removeFirst()
                }
                processedEdges.add(processed)
                if (processedEdges.size > 6) {
                    processedEdges.removeFirst()
                }
                phase = 0
                if (masks.size > 6) {
                    masks.removeFirst()
                }
                if (contourMats.size > 6) {
                    contourMats.removeFirst()
                }
                // Same reply rules as the server branch, except the gale-switch replies here are
                // Double averages rather than Int.
                if (forceAssess) {
                    context.respond(assessment)
                } else if (scores.size == 6) {
                    scores.removeFirst()
                    if (bestTemplates.size > 1) {
                        bestTemplates.removeFirst()
                    }
                    behavior.become { gale(this) }
                    context.respond(scores.average())
                } else if (scores.size >= 6 && assessment > scores.average() / 2) {
                    context.respond(scores.average())
                    behavior.become { gale(this) }
                } else {
                    context.respond((scores.filter { it != scores.max() }.average() * 0.7).toInt())
                }
                if (templates.size > 6) {
                    templates.removeFirst()
                }
                if (bestTemplates.size > 6) {
                    bestTemplates.removeFirst()
                }
                if (scores.size > 6) {
                    scores.removeFirst()
                }
            }
        }
    }

    /**
     * Limits a new edge by the stored edges. Each stored edge is inverted into accumulated only at
     * pixels set in edge, the second not flips it back, and the final and keeps edge pixels where
     * accumulated is set. Pixels outside edge are never written, so accumulated is not cleared
     * beforehand.
     */
    suspend fun andWithAllThatCameBefore(edge: Mat): Mat {
        val result = Mat()
        val accumulated = Mat(edge.rows(), edge.cols(), opencv_core.CV_8UC1)
        for (previous in processedEdges) {
            opencv_core.bitwise_not(previous, accumulated, edge)
        }
        opencv_core.bitwise_not(accumulated, accumulated)
        opencv_core.bitwise_and(edge, edge, result, accumulated)
        return result
    }

    /**
     * Same intersection as andWithAllThatCameBefore, driven by masks instead of processedEdges.
     */
    suspend fun andWithAllThatCameBeforeDoubleUp(edge: Mat): Mat {
        val result = Mat()
        val accumulated = Mat(edge.rows(), edge.cols(), opencv_core.CV_8UC1)
        for (previous in masks) {
            opencv_core.bitwise_not(previous, accumulated, edge)
        }
        opencv_core.bitwise_not(accumulated, accumulated)
        opencv_core.bitwise_and(edge, edge, result, accumulated)
        return result
    }

    /**
     * Scores how well an edge map matches a template as the number of correlation positions above
     * the threshold. Returns -1 for null inputs or a degenerate result, and -2 when nothing
     * passes.
     */
    suspend fun crackAndMunchMatching(edgeSrc: Mat, template: Mat, threshold: Float? = 0.1f): Int {
        // isNull checks only the native pointer, so an allocated but empty Mat gets past this
        // check.
        if (edgeSrc.isNull || template.isNull) {
            Timber.e("empty matrix given to crack and munch")
            return -1
        }
        val src = edgeSrc.clone()
        val result = Mat(Size(src.cols(), src.rows()), opencv_core.CV_32FC1)
        // Integer division happens before multiplying. A 240x160 template gives a top crop of
        // (30,20,200,80), a lower crop at y = 64 and a full crop of height 130.
        val topCrop = Rect(template.cols() / 8, template.rows() / 8, template.cols() / 6 * 5, template.rows() / 4 * 2)
        var crop = Rect(template.cols() / 8, template.rows() / 5 * 2, template.cols() / 6 * 5, template.rows() / 4 * 2)
        // the lower crop only suits the bottom corners
        if (corner !in 2..3) {
            crop = topCrop
        }
        val fullCrop = Rect(template.cols() / 8, template.rows() / 8, template.cols() / 6 * 5, template.rows() / 6 * 5)
        val croppedTemplate = if (cropTemplate) {
            Mat(template, crop)
        } else {
            Mat(template, fullCrop)
        }
        // Method 3 of matchTemplate is normalized cross-correlation, so values fall between 0 and
        // 1 and compare directly with the 0.1 default threshold.
        opencv_imgproc.matchTemplate(src, croppedTemplate, result, 3)

        val minVal = DoublePointer(1L)
        val maxVal = DoublePointer(1L)
        val minLoc = Point(1L)
        val maxLoc = Point(1L)
        opencv_core.minMaxLoc(result, minVal, maxVal, minLoc, maxLoc, Mat())
        // Width and height are sums of the min and max locations. Example: max at (3,2) and min at
        // (1,1) give 4x3 = 12, which is not above 15, so the method returns -1.
        val locRect = Rect(maxLoc.x(), maxLoc.y(), minLoc.x() + maxLoc.x(), minLoc.y() + maxLoc.y())
        if (locRect.area() > 15 && result.arrayWidth() > 0) {
            // The threshold must not be null, or the non-null assertion throws.
            val floatValue = threshold!!
            val points = ArrayList<Point>()
            val indexer = result.createIndexer<Indexer>() as FloatIndexer
            var highest = -1.0f
            try {
                val rows = result.rows().toLong()
                for (y in 0L until rows) {
                    val cols = result.cols().toLong()
                    for (x in 0L until cols) {
                        // Every cell above the threshold counts once, so broad regions of weak
                        // correlation can add up to large scores. highest is only tracked.
                        if (indexer.get(y, x) > floatValue) {
                            points.add(Point(x.toInt(), y.toInt()))
                        }
                        if (indexer.get(y, x) > highest) {
                            highest = indexer.get(y, x)
                        }
                    }
                }
            } catch (e: Exception) {
                // An indexer failure is logged, and the points gathered up to then still decide
                // the result.
                Timber.e(e.message)
            }
            if (points.size > 0) {
                return points.size
            }
            return -2
        }
        return -1
    }

    /**
     * Picks a CLAHE clip limit by brightness band, applies it to bwSource in place, and derives
     * the edge with simpleCanny. Callers therefore see their grayscale mat modified.
     */
    fun prepareEdge(brightness: Int, bwSource: Mat, source: Mat): Mat {
        val clahe: CLAHE = opencv_imgproc.createCLAHE()
        val normalizeMask = Mat()
        val edge: Mat
        if (brightness < 60) {
            clahe.setClipLimit(0.3)
            clahe.apply(bwSource, bwSource)
            edge = simpleCanny(source, bwSource)
        } else if (brightness in 60..120) {
            clahe.setClipLimit(1.0)
            clahe.apply(bwSource, bwSource)
            edge = simpleCanny(source, bwSource)
        } else if (brightness in 120..255) {
            clahe.setClipLimit(1.2)
            clahe.apply(bwSource, bwSource)
            // Bright frames are also min-max normalized into 1 to 215 before edge detection.
            opencv_core.normalize(bwSource, bwSource, 1.0, 215.0, 32, -1, normalizeMask)
            edge = simpleCanny(source, bwSource)
        } else {
            Timber.e("${roundCount % 6} unknown dark $brightness")
            clahe.setClipLimit(0.8)
            clahe.apply(bwSource, bwSource)
            edge = simpleCanny(source, bwSource)
        }
        return edge
    }

    /**
     * Runs Canny on the colour source with thresholds taken from the grayscale source. Any failure
     * yields an empty result rather than an exception.
     */
    fun simpleCanny(source: Mat, bwSource: Mat): Mat {
        val toMat = OpenCVFrameConverter.ToMat()
        val toIplImage = OpenCVFrameConverter.ToIplImage()
        val result = Mat()
        var canny = Mat()
        try {
            if (source.isNull) {
                Timber.e("NULL source")
            }
            val source8 = Mat()
            val bwSource8 = Mat()
            // Both inputs are converted to 8-bit depth first, as Otsu thresholding needs 8-bit
            // data.
            source.convertTo(source8, 0)
            bwSource.convertTo(bwSource8, 0)
            // Converts the Mat to a Frame and then to an IplImage for the legacy cvCanny call.
            val sourceImage = toIplImage.convert(toIplImage.convert(source8))
            val cannyImage = opencv_core.cvCreateImage(opencv_core.cvGetSize(sourceImage), 8, 1)
            // Otsu threshold of the grayscale source drives the canny thresholds
            val otsu = opencv_imgproc.threshold(bwSource8, Mat(), 0.0, 255.0, 8)
            // The Otsu threshold value is the high Canny threshold and half of it the low one.
            // Aperture 7 instead of 5 gives thicker responses after a weak windy score.
            opencv_imgproc.cvCanny(sourceImage, cannyImage, otsu, otsu * 0.5, if (thickLines) 7 else 5)
            // The clone copies the pixels, so releasing cannyImage on the next line does not
            // affect the returned data.
            canny = toMat.convert(toMat.convert(cannyImage)).clone()
            opencv_core.cvReleaseImage(cannyImage)
            if (canny.isNull) {
                Timber.e("failed to make final source")
            }
        } catch (e: Exception) {
            Timber.e("not so simple canny attempt after all, ${e.localizedMessage}")
        }
        // If the try block threw, canny is still an empty Mat and so is the result.
        canny.convertTo(result, opencv_core.CV_8UC1)
        toIplImage.close()
        toMat.close()
        return result
    }

    /**
     * Finds contours of a server edge to update boundingRect and optionally split out one
     * corner-side contour as contourTemplate. Returns whether a split template was set.
     */
    suspend fun doBoundingGatherData(edge: Mat, template: Mat): Boolean {
        val hierarchy = Mat()
        val contours = MatVector()
        val tinyContours = MatVector()
        val wideDilated = Mat()
        val tinyDilated = Mat()
        opencv_imgproc.dilate(edge, wideDilated, opencv_imgproc.getStructuringElement(0, Size(25, 15)))
        Timber.d("dynamicDialate $dilateSize")
        val size = dilateSize
        opencv_imgproc.dilate(edge, tinyDilated, opencv_imgproc.getStructuringElement(0, Size(size, size)))
        opencv_imgproc.findContours(wideDilated, contours, hierarchy, 1, 2)
        opencv_imgproc.findContours(tinyDilated, tinyContours, hierarchy, 1, 2)
        val contourCount = contours.size()
        val tinyCount = tinyContours.size()
        val visual = Mat(template.rows(), template.cols(), opencv_core.CV_8UC3)
        Timber.d("Countour count $contourCount")
        Timber.d("Countour count tiny (corner $corner) $tinyCount")
        val white = Scalar(255.0, 255.0, 255.0, 0.0)
        val red = Scalar(0.0, 0.0, 255.0, 0.0)
        val blue = Scalar(255.0, 0.0, 0.0, 0.0)
        // The first wide contour is the reference for width percentages and splices. The method
        // expects at least one wide contour.
        val firstRect = opencv_imgproc.boundingRect(contours.get(0L))
        val worthyContours = MatVector()
        var split = false
        var found = false
        if (tinyCount > 0L && enableLogoContourSplit) {
            contourTemplates.clear()
            var rightmostTemplate = Mat()
            var leftmostTemplate = Mat()
            var leftmostSoFar = 111111
            var leftmostArea = 0
            var rightmostSoFar = -1
            var worthy = 0
            var rightmostIndex = -1
            var rightmostArea = 0
            var percentOfOriginal = 0.0
            var leftmostIndex = -1
            // Starts high so that the first candidate always passes the bottom-most comparison
            // below.
            var bottommostSoFar = 111111
            for (index in 0L until tinyCount) {
                try {
                    if (worthy in 0..20) {
                        val cropped = Mat()
                        val rect = opencv_imgproc.boundingRect(tinyContours.get(index))
                        if (rect.height() > 20 && rect.width() > 20) {
                            val mask = Mat(edge.rows(), edge.cols(), opencv_core.CV_8UC1, Scalar(0.0))
                            opencv_imgproc.rectangle(mask, rect.tl(), rect.br(), white, -1, 0, 0)
                            opencv_core.bitwise_and(template, template, cropped, mask)
                            Timber.d("created a possibly better contour aligned template $index")
                            Timber.d("boundRectOfThisContour.tl().x() ${rect.tl().x()}")
                            Timber.d("boundRectOfThisContour.tl().y() ${rect.tl().y()}")
                            Timber.d("boundRectOfThisContour.br().x() ${rect.br().x()}")
                            Timber.d("boundRectOfThisContour.br().y() ${rect.br().y()}")
                            contourTemplates.add(cropped)
                            val contourRect = opencv_imgproc.boundingRect(tinyContours.get(index))
                            opencv_core.bitwise_and(edge, edge, visual, tinyDilated)
                            opencv_imgproc.drawContours(visual, tinyContours, -1, blue)
                            opencv_imgproc.rectangle(visual, contourRect.tl(), contourRect.br(), red)
                            found = true
                            // Corners 1 and 3 take a box that reaches at least as far right and
                            // ends no lower than the best so far. percentOfOriginal compares its
                            // width with the first wide contour's and is only logged.
                            if ((corner == 3 || corner == 1) && rect.br().x() >= rightmostSoFar && rect.br().y() <= bottommostSoFar) {
                                Timber.d("rightmostSoFarPoint exceeded $index, $rightmostSoFar < ${rect.br().x()} w: ${rect.width()}")
                                rightmostArea = rect.area()
                                bottommostSoFar = rect.br().y()
                                rightmostSoFar = rect.br().x()
                                percentOfOriginal = rect.width().toDouble() / firstRect.width() * 100
                                rightmostIndex = worthy
                                rightmostTemplate = cropped
                            } else if (corner == 3 && rect.br().y() <= bottommostSoFar) {
                                Timber.d("bottommostSoFarPoint exceeded $index, $bottommostSoFar")
                                bottommostSoFar = rect.br().y()
                                percentOfOriginal = rect.width().toDouble() / firstRect.width() * 100
                            }
                            // Corners 0 and 2 take the box starting furthest left, and ties go to
                            // the later contour.
                            if ((corner == 0 || corner == 2) && rect.tl().x() <= leftmostSoFar) {
                                Timber.d("leftmostSoFarPoint exceeded $index, $leftmostSoFar")
                                leftmostArea = rect.area()
                                leftmostSoFar = rect.tl().x()
                                percentOfOriginal = rect.width().toDouble() / firstRect.width() * 100
                                leftmostTemplate = cropped
                                leftmostIndex = worthy
                            } else if (corner == 2 && rect.br().y() <= bottommostSoFar) {
                                Timber.d("bottommostSoFarPoint exceeded $index, $bottommostSoFar")
                                bottommostSoFar = rect.br().y()
                            }
                            worthyContours.put(tinyContours.get(index))
                            worthy++
                        }
                    } else {
                        Timber.e("too many notes")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Same size retuning as in windy: the size is kept when the accepted count fits the
            // contour count, and otherwise set by contour-count band.
            if (tinyCount in 1L until 5L && worthy in 2 until 4) {
                dilateSize = dilateSize
            } else if (tinyCount in 1L until 7L && worthy in 2 until 5) {
                dilateSize = dilateSize
            } else if (tinyCount in 1L until 9L && worthy in 2 until 9) {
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
            if (found) {
                Timber.d("final worthy countour count $worthy, if chosen tiny it was ${percentOfOriginal.toInt()}% as big as orig")
                if (worthy > 1 || worthy in 0 until 2) {
                    if ((corner == 3 || corner == 1) && rightmostIndex >= 0) {
                        // With fewer than two accepted contours, a large crop (area above 5000, so
                        // 100x50 does not qualify) is trimmed to the outer third of the first wide
                        // contour's box.
                        if (worthy in 0 until 2) {
                            val oldRect = opencv_imgproc.boundingRect(contours.get(0L))
                            Timber.e("old first rect area ${oldRect.area()}")
                            Timber.e("new rightmostArea $rightmostArea")
                            if (rightmostArea > 5000) {
                                Timber.e("forcing overlapping contours to splice themselves up into last third")
                                val spliceMask = Mat(edge.rows(), edge.cols(), opencv_core.CV_8UC1, Scalar(0.0))
                                val spliced = Mat(edge.rows(), edge.cols(), opencv_core.CV_8UC1, Scalar(0.0))
                                // Right third. With a box at x = 40 and width 300, the mask starts
                                // at x = 240 and ends at the box's bottom-right corner.
                                val spliceStart = Point(oldRect.width() / 3 * 2 + oldRect.tl().x(), oldRect.tl().y())
                                opencv_imgproc.rectangle(spliceMask, spliceStart, oldRect.br(), white, -1, 0, 0)
                                opencv_core.bitwise_and(rightmostTemplate, rightmostTemplate, spliced, spliceMask)
                                contourTemplate = spliced
                            } else {
                                Timber.e("just using typical rightmost grab from before as splicing it further is too small")
                                contourTemplate = rightmostTemplate
                            }
                        } else {
                            contourTemplate = rightmostTemplate
                        }
                        Timber.e("got ourselves a right most on corner 3 or 1! $corner")
                    } else if ((corner == 0 || corner == 2) && leftmostIndex >= 0) {
                        if (worthy in 0 until 2) {
                            val oldRect = opencv_imgproc.boundingRect(contours.get(0L))
                            Timber.e("old first rect area ${oldRect.area()}")
                            Timber.e("new leftmostArea $leftmostArea")
                            if (leftmostArea > 5000) {
                                Timber.e("forcing overlapping contours to splice themselves up into last third")
                                val spliceMask = Mat(edge.rows(), edge.cols(), opencv_core.CV_8UC1, Scalar(0.0))
                                val spliced = Mat(edge.rows(), edge.cols(), opencv_core.CV_8UC1, Scalar(0.0))
                                // Left third. With the same box, the mask runs from x = 40 to x =
                                // 140.
                                val spliceEnd = Point(oldRect.width() / 3 * 1 + oldRect.tl().x(), oldRect.br().y())
                                opencv_imgproc.rectangle(spliceMask, oldRect.tl(), spliceEnd, white, -1, 0, 0)
                                opencv_core.bitwise_and(leftmostTemplate, leftmostTemplate, spliced, spliceMask)
                                contourTemplate = spliced
                            } else {
                                Timber.e("just using typical rightmost grab from before as splicing it further is too small")
                                contourTemplate = leftmostTemplate
                            }
                        } else {
                            contourTemplate = leftmostTemplate
                        }
                        Timber.e("got ourselves a left most on corner 0 or 2!")
                    }
                    // The visual keeps only the edge pixels under the chosen contour template.
                    opencv_core.bitwise_and(edge, edge, visual, contourTemplate)
                    contourMats.add(visual)
                    split = true
                } else {
                    Timber.e("le none best guess")
                    contourTemplate = Mat()
                    split = false
                }
            } else {
                split = false
            }
        }

        // Same most-points rule as windy for choosing the bounding box contour.
        if (contourCount > 0L) {
            val rectsVisual = Mat(template.rows(), template.cols(), opencv_core.CV_8UC3)
            val contoursVisual = Mat(edge.rows(), edge.cols(), opencv_core.CV_8UC3)
            val outlineBlue = Scalar(255.0, 0.0, 0.0, 0.0)
            val outlineRed = Scalar(0.0, 0.0, 255.0, 0.0)
            var highScore = -1
            opencv_imgproc.drawContours(contoursVisual, contours, -1, outlineBlue)
            var bestIndex = 0L
            for (index in 0L until contourCount) {
                val contourSize = contours.get(index).size()
                val area = contourSize.area()
                Timber.d("determine highest scores for $index: $contourSize")
                if (area > 0 && area >= highScore) {
                    Timber.d("new high score for $index: $area")
                    bestIndex = index
                    highScore = area
                }
                val rect = opencv_imgproc.boundingRect(contours.get(index))
                opencv_imgproc.rectangle(rectsVisual, rect.tl(), rect.br(), outlineRed)
            }
            val best = opencv_imgproc.boundingRect(contours.get(bestIndex))
            Timber.d("boundingRect ${best.x()} ${best.y()} ${best.height()} ${best.width()}")
            if (best.height() > 20 && best.width() > 30) {
                opencv_imgproc.rectangle(contoursVisual, best.tl(), best.br(), outlineRed)
                boundingRect = intArrayOf(best.x(), best.y(), best.height(), best.width())
                Timber.d("betterBoundingRectXYHW ${boundingRect.contentToString()}")
                Timber.d("betterEdge.rows() ${edge.rows()}")
                Timber.d("betterEdge.cols() ${edge.cols()}")
                // Without a split, an outline of the bounding box over the dilated edge becomes
                // the contour visual instead.
                if (!found) {
                    Timber.d("since we aren't splitting i'm going to show you the general gist of how betterBound will look")
                    opencv_core.bitwise_and(edge, edge, rectsVisual, tinyDilated)
                    opencv_imgproc.rectangle(rectsVisual, best.tl(), best.br(), outlineBlue)
                    contourMats.add(rectsVisual)
                }
            } else {
                Timber.d("too small to bother with blocking a likely false boundary")
            }
        } else {
            Timber.d("too small contourCount, did you dynamic dilate too hard")
        }
        return split
    }

    /**
     * Clears the histories, counters and running window and sets cropTemplate back to true.
     * lastEdge, bestTemplate, contourTemplate, boundingRect, dilateSize and the flags keep their
     * values.
     */
    private fun reset() {
        bwSourceMats = mutableListOf()
        sourceMats = mutableListOf()
        processedEdges = mutableListOf()
        reserveMats = mutableListOf()
        masks = mutableListOf()
        templates = mutableListOf()
        bestTemplates = mutableListOf()
        contourMats = mutableListOf()
        contourTemplates = mutableListOf()
        scores = mutableListOf()
        roundCount = 0
        phase = 0
        cropTemplate = true
        runningAverage = ArrayList()
    }

    /**
     * Writes a mat as a JPEG at quality 100 to the file name with a suffix from 0 to 5 taken from
     * roundCount, so each name rotates through six files. Empty mats and conversion or IO failures
     * produce no file, and failures are only logged.
     */
    suspend fun saveJpeg(mat: Mat, name: String) {
        if (mat.arrayWidth() <= 0) {
            return
        }
        val toMat = OpenCVFrameConverter.ToMat()
        val toBitmap = AndroidFrameConverter()
        try {
            val bitmap = toBitmap.convert(toMat.convert(mat))
            Timber.d("$name.jpg bytes: ${bitmap.byteCount}")
            val slot = roundCount % 6
            // Opening and closing the stream run on the IO dispatcher, while compression runs on
            // the caller's context.
            val fos = withContext(Dispatchers.IO) {
                FileOutputStream("${name}_$slot.jpg")
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            withContext(Dispatchers.IO) {
                fos.close()
            }
        } catch (e: Exception) {
            Timber.e(e.localizedMessage.toString())
        }
        toBitmap.close()
        toMat.close()
    }
}
