/*
 * Finds and then tracks an on-screen logo per channel with brigades of four actor minions, one per
 * screen corner, kept in minionBrigades. Discovery scores every corner per frame, from
 * serverRoundPoints or from each minion, and after more than six counted attempts picks a corner,
 * confirms it with AmIWindy, and sets quadrantFound and a threshold. isLogoDetected then scores
 * frames at that corner against the threshold. Per-key state lives in parallel maps that the nuke
 * functions stop and clear together, and tumorCheck and the infraction sets reuse those maps under
 * their own keys. Brigades are saved to and resurrected from MyLogoDao, matched by image hash.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.logoroomdb.MyLogoEnt
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import actor.proto.Protos.PID
import actor.proto.fromProducer
import actor.proto.requestAwait
import actor.proto.send
import actor.proto.spawn
import actor.proto.stop
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.dradario.relaxoplayer.BuildConfig
import com.dradario.relaxoplayer.MainViewModel
import com.dradario.relaxoplayer.PlayerActivity
import com.dradario.relaxoplayer.logoroomdb.MyLogoDao
import com.dradario.relaxoplayer.models.AmIWindy
import com.dradario.relaxoplayer.models.CheckInfraction
import com.dradario.relaxoplayer.models.DetectLogo
import com.dradario.relaxoplayer.models.DetectLogoDebugSnapAndClipScores
import com.dradario.relaxoplayer.models.DiscoverLogo
import com.dradario.relaxoplayer.models.EnableLogoContourSplit
import com.dradario.relaxoplayer.models.EnableMaxLeniency
import com.dradario.relaxoplayer.models.EnableRefusalOfBleaching
import com.dradario.relaxoplayer.models.ForceSeedPopulateWithDBMat
import com.dradario.relaxoplayer.models.RequestNewMedianthAsThreshold
import com.dradario.relaxoplayer.models.SetNoTemplateCropping
import com.dradario.relaxoplayer.utils.JavaCVImgEncHelper
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import org.bytedeco.javacv.AndroidFrameConverter
import org.bytedeco.javacv.OpenCVFrameConverter
import org.bytedeco.opencv.global.opencv_core
import org.bytedeco.opencv.global.opencv_imgproc
import org.bytedeco.opencv.opencv_core.Mat
import org.bytedeco.opencv.opencv_core.Point
import org.bytedeco.opencv.opencv_core.Range
import org.bytedeco.opencv.opencv_core.Size
import timber.log.Timber
import actor.proto.Protos
import actor.proto.java.Actors
import com.dradario.relaxoplayer.models.DetectionReason
import com.dradario.relaxoplayer.models.GatherTemplate
import com.dradario.relaxoplayer.models.LogoDetectionStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.time.Duration

/**
 * Runs SaveLogoWorker on Dispatchers.IO and suspends until it finishes, so both flag refs are
 * filled when run returns; operateOnExistingWithinSameResolution reads them right after.
 */
object SaveLogoCoroutine {
    suspend fun run(list: List<MyLogoEnt>, ent: MyLogoEnt, service: LogoDiscoveryHunterService, overwrite: Boolean, tooShakyFlag: Ref.BooleanRef, resurrectableFlag: Ref.BooleanRef) {
        withContext(Dispatchers.IO) {
            SaveLogoWorker.run(this, list, ent, service, overwrite, tooShakyFlag, resurrectableFlag)
        }
    }
}

/**
 * With a null viewModel, serverRoundPoints returns null and discovery and tumor scoring ask each
 * minion with DiscoverLogo instead.
 */
class LogoDiscoveryHunterService(val viewModel: MainViewModel?, val hunterListener: PlayerActivity.HunterMasterListener) {
    companion object {


        /**
         * Replaces the alpha of color, scaling alpha from 0..1 to 0..255 with truncation; 0.5
         * gives 127.
         */
        fun withAlpha(alpha: Float, color: Int): Int {
            return Color.argb((255 * alpha).toInt(), Color.red(color), Color.green(color), Color.blue(color))
        }

        /**
         * Example: pure green gives 0.7152 and counts as light, while pure red gives 0.2126 and
         * does not.
         */
        fun Int.isLightColor(): Boolean {
            val red = Color.red(this)
            val green = Color.green(this)
            val blue = Color.blue(this)

            // relative luminance with Rec. 709 weights, normalized to 0..1
            return (0.2126f * red + 0.7152f * green + 0.0722f * blue) / 255f > 0.5f
        }

        // expects an already sorted array
        private fun IntArray.percentile(percentile: Double): Int {
            require(percentile in 0.0..1.0) { "Percentile must be between 0.0 and 1.0" }
            // Linear interpolation between neighbours: for [10, 20, 30, 40] and 0.5 the index is
            // 1.5, so the result is 20*0.5 + 30*0.5 = 25; an exact index returns its element
            // unblended, and a blended value is truncated.
            val index = percentile * (this.size - 1)
            val lowerIndex = index.toInt()
            val weight = index - lowerIndex

            return if (index == lowerIndex.toDouble()) {
                this[lowerIndex]
            } else {
                (this[lowerIndex] * (1 - weight) + this[lowerIndex + 1] * weight).toInt()
            }
        }

        // MD5 of the raw mat bytes as lowercase hex
        @OptIn(ExperimentalStdlibApi::class)
        fun hashOfMat(mat: Mat): String {
            // Copies total() bytes, one per element, so the digest covers the whole pixel buffer
            // only for one-byte single-channel mats; SaveLogoWorker stores this hash and
            // tryResurrectBrigadeFromDb compares against it.
            val bytes = ByteArray(mat.total().toInt())
            mat.data().get(bytes)
            val digest = MessageDigest.getInstance("MD5").digest(bytes)
            return digest.toHexString()
        }

    }

    /**
     * Reaches only minions spawned after it is set, as EnableLogoContourSplit; it also stops
     * createBrigadeFromChannel from sending EnableMaxLeniency to uncropped minions.
     */
    var contourSplitEnabled: Boolean = false
    /**
     * setLogoDao must run before saving or resurrecting; an uninitialized DAO during
     * tryResurrectBrigadeFromDb's lookup is caught there and treated as no candidates.
     */
    private lateinit var myLogoDao: MyLogoDao
    /**
     * Four minion PIDs per key, array index equal to quadrant 0..3; keys are channel names plus
     * tumorKey and infractionKey followed by a set number.
     */
    val minionBrigades = ConcurrentHashMap<String, Array<PID>>()
    val resurrectedChannels = ConcurrentHashMap<String, Boolean>()
    /**
     * Chosen quadrant per channel; absent until discovery, resurrection or a corner override sets
     * it, and its presence switches isLogoDiscovered from scoring to re-running selection on
     * stored scores.
     */
    val quadrantFound = ConcurrentHashMap<String, Int>()
    /**
     * myDBsaveThisPrimaryLogo stores this array itself as the logo's coordinates.
     */
    val quadrantTiming = ConcurrentHashMap<String, IntArray>()
    /**
     * Only level is read, by isLogoDetected; a missing entry counts as level 0, and a resurrected
     * channel gets level -1, so no minimumQuality of -1 or more is below it.
     */
    val streamQualities = ConcurrentHashMap<String, StreamQuality>()
    private val candidateAreas = ConcurrentHashMap<String, Array<Pair<Int, Int>?>>()
    /**
     * Quadrants marked true are skipped by discovery's selection, secondChanceDraw and
     * hasUncheckedHighScores; nukeMinionsKeepBad leaves this entry so the marks outlive a rebuilt
     * brigade.
     */
    val quadrantBad = HashMap<String, Array<Boolean>>()
    /**
     * Read by isLogoDiscovered's quick return: with no true entry the attempt limit drops from 21
     * to 12.
     */
    val secondChances = ConcurrentHashMap<String, Array<Boolean>>()
    /**
     * Counts frames that passed the threshold in isLogoDetected; ThresholdUpdateWorker resets it
     * to 0 whenever it moves the threshold.
     */
    val quadrantGoodCount = HashMap<String, Int>()
    /**
     * Latest discovery score per quadrant, -1 until scored; new scores are written into the
     * existing array, so they are stored only when the brigade created it.
     */
    var quadrantScores = HashMap<String, IntArray>()
        private set
    /**
     * Score a frame must reach in isLogoDetected; starts at 80 for a new brigade, follows the
     * chosen quadrant's score, and is refined by myQuadThreshForChannelUpdatedAvg and
     * ThresholdUpdateWorker.
     */
    val thresholds = ConcurrentHashMap<String, Int>()
    /**
     * Discovery rounds per key; selection starts once the count exceeds 6, and resurrection sets
     * it to 7 to start past that gate.
     */
    private val attempts = ConcurrentHashMap<String, Int>()
    private val retrySecondTimer = ConcurrentHashMap<String, Long>()
    private val retryCounts = ConcurrentHashMap<String, Int>()
    /**
     * Key of the scratch brigade that tumorCheck scores with; it shares every per-key map with
     * real channels.
     */
    private val tumorKey = "tumorCheck"
    /**
     * Infraction set n lives under this prefix followed by n.
     */
    private val infractionKey = "infractionCheck"
    var anchorPoint = Point(0,0)
    var offsetPoint = Point(0,0)

    /**
     * nukeAllMinions restores both tokens to these start values.
     */
    var seedTokenA: Int = -435089135
    var seedTokenB: Int = -435023342
    /**
     * Next set number for cloneTumorToNewInfractionSet; killInfractionSets walks 0 up to this
     * value inclusive.
     */
    private var infractionSetCount = 0
    /**
     * Infraction brigades in the order they were cloned; fastInfractionCheck reports positions in
     * this list, which can differ from key numbers once killInfractionSet removes one.
     */
    private var infractionSets = ArrayList<Array<PID>>()
    /**
     * Set by fastInfractionCheck when it halved a frame wider than 720 px; isDownscaled reads and
     * writes this same value.
     */
    var downscaled = false
    @set:JvmName("setIsDownscaled") var isDownscaled: Boolean by this::downscaled
    var refusalOfBleaching = false
    var checkServerDegradation : Boolean = false
        private set
    val isCheckServerDegradation: Boolean by this::checkServerDegradation
    /**
     * Logo image per channel, filled by a successful resurrection and returned by
     * getQuadrantImageForChannel.
     */
    var quadrantImages = ConcurrentHashMap<String,Bitmap>()
        private set

    private var imageEncoder = JavaCVImgEncHelper()

    private val hashPepper = "CLIENT_PEPPER_PLACEHOLDER"

    fun setLogoDao(dao: MyLogoDao) {
        myLogoDao = dao
    }

    /**
     * Returns an existing brigade untouched, or spawns four minions and resets the channel's
     * per-key maps. Configuration messages go only to newly spawned minions, so flags changed
     * later do not reach a brigade that already exists.
     */
    fun createBrigadeFromChannel(channel: String, wasCroppingEnabled: Boolean = true, resetQuadrantBad: Boolean = true): Array<PID>? {
        Timber.d("maybe creating brigade for $channel, cropping $wasCroppingEnabled")

        // allocate minions incase we lack them
        if (this.minionBrigades[channel] != null) {
            Timber.d("$channel brigade exists")
        } else {
            var myPids = arrayOf<PID>()

            for (i in 0 until 4) {
                // BuildConfig.DISABLED picks the producer class for the minion; the same flag
                // makes serverRoundPoints return null.
                val tempRef = if (BuildConfig.DISABLED!!) {
                    spawn(fromProducer(CreateBrigadeFromChannelProp1(channel, i)))
                } else {
                    spawn(fromProducer(CreateBrigadeFromChannelProp2(channel, i)))
                }

                // The first PID fills all four slots so the array has its final size; later
                // iterations overwrite slots 1..3.
                if (i == 0) {
                    myPids = arrayOf(tempRef, tempRef, tempRef, tempRef)
                } else {
                    myPids[i] = tempRef
                }

                // Without cropping, a minion gets SetNoTemplateCropping, plus EnableMaxLeniency
                // only when contour split is off.
                if (!wasCroppingEnabled) {
                    tempRef.send(SetNoTemplateCropping)

                    if (!contourSplitEnabled) {
                        tempRef.send(EnableMaxLeniency)
                    }
                }
                if (refusalOfBleaching) {
                    tempRef.send(EnableRefusalOfBleaching())
                }
                if (contourSplitEnabled) {
                    tempRef.send(EnableLogoContourSplit)
                }
            }
            this.quadrantScores[channel] = intArrayOf(-1, -1, -1, -1)

            // With resetQuadrantBad false, earlier bad marks are kept, as isLogoDiscovered needs
            // after nukeMinionsKeepBad; a missing entry is still created so later reads find four
            // falses.
            if (resetQuadrantBad) {
                this.quadrantBad[channel] = arrayOf(false, false, false, false)
                Timber.d("place where we were only using quadrand bad but we forgot that at the start it would be null")
            } else
                if  (this.quadrantBad[channel] == null ) {
                    this.quadrantBad[channel] = arrayOf(false, false, false, false)
                    Timber.d("quadbad was null for this channel, assuming first run and setting them anyway")
                }


            this.secondChances[channel] = arrayOf(false, false, false, false)


            this.attempts[channel] = 0
            this.quadrantTiming[channel] = intArrayOf(-8, -1, -1, -1)
            this.retryCounts[channel] = 0
            this.minionBrigades[channel] = myPids
            this.thresholds[channel] = 80
            this.quadrantGoodCount[channel] = 0
            this.resurrectedChannels[channel] = false

            Timber.d("$channel brigade born, joining, minionBrigade count: ${this.minionBrigades.size}")
        }

        return this.minionBrigades[channel]

    }

    // index (within the scores above 150) of the first score well below the interquartile range
    private fun IntArray.findOutlierIndex(): Int? {
        require(this.size >= 3) { "Input array must have at least 3 elements" }

        val filteredList = this.filter { it > 150 }

        val sortedArray = filteredList.sorted().toIntArray()

        // Example: [400, 380, 360, 200] sorts to [200, 360, 380, 400]; q1 = 320, q3 = 385, iqr =
        // 65 and lowerBound = 303.75, so the 200 at index 3 is returned.
        val q1 = sortedArray.percentile(0.25)
        val q3 = sortedArray.percentile(0.75)
        val iqr = q3 - q1
        val lowerBound = q1 - 0.25 * iqr

        // The index is into filteredList, which lines up with the original array only when every
        // score is above 150, as it is at isLogoDiscovered's call.
        val outlierIndex = filteredList.indexOfFirst { it < lowerBound }
        return if (outlierIndex != -1) outlierIndex else null
    }

    /**
     * Scores one frame at the forced quadrant (0..3), or else at quadrantFound, and returns
     * (score, secondary) from the minion's DetectLogo reply. A score of -1 means no quadrant, no
     * minion or a timeout, and -3 means detectionIdle was still cleared. The caller must call
     * markDetectionIdle after each call, or every later call returns -3.
     */
    fun isLogoDetected(bitmap: Bitmap, channel: String, forcedQuadrant: Int, minimumQuality: Int): Pair<Int, Int> {
        val quadrant = if (forcedQuadrant >= 0 && forcedQuadrant < 4) forcedQuadrant else this.quadrantFound[channel]
        var score = -1
        var secondary = -1
        if (quadrant != null) {
            Timber.d("$channel quadrant is $quadrant, (forcecheck:$forcedQuadrant) send to this minion unless long time since failure for it")
            val qualityLevel = this.streamQualities[channel]?.level ?: 0
            // True when the caller's minimum is under the stream's level; for example, minimum 1
            // against level 2 sends true with DetectLogo.
            val belowQuality = minimumQuality < qualityLevel
            var targetMinion: PID? = this.minionBrigades[channel]?.get(quadrant)
            if (targetMinion != null) {
                val alreadyBusy: Boolean
                if (!detectionIdle) {
                    Timber.e("(detection) last process is still ongoing, thus we reject")
                    score = -3
                    alreadyBusy = true
                } else {
                    detectionIdle = false
                    alreadyBusy = false
                }
                try {
                    if (!alreadyBusy) {
                        runBlocking {
                            val result = requestAwait<Pair<Int, Int>>(targetMinion!!, DetectLogo(bitmap, belowQuality))
                            score = result.first
                            secondary = result.second
                        }
                    }
                    Timber.i("${this.thresholds[channel]} is thresh we are working with, score is $score")
                    // A missing threshold falls back to 100.
                    val threshold = this.thresholds[channel] ?: 100
                    if (score >= threshold) {
                        Timber.d("$channel quadrant $quadrant, $score passes threshold ${this.thresholds[channel]} (x${this.quadrantGoodCount[channel]} good), logo is indeed detected")
                        if ((this.quadrantGoodCount[channel] ?: -1) < 0) {
                            Timber.d("first good detection")
                        }
                        // A missing count becomes 0 here rather than 1.
                        this.quadrantGoodCount[channel] = this.quadrantGoodCount[channel]?.plus(1) ?: 0
                    } else {
                        Timber.i("$channel quadrant $quadrant, detection failed: $score vs $threshold")
                    }
                } catch (e: TimeoutCancellationException) {
                    Timber.d("actor timed out")
                }
            }
        } else {
            Timber.d("why are you asking for detection when no discovery has taken place??")
        }
        return Pair(score, secondary)
    }

    /**
     * Feeds one frame to discovery and returns true once a quadrant is settled. Without a found
     * quadrant it first tries resurrection, then scores all four quadrants and counts the attempt.
     * With a found quadrant it rescores nothing and only repeats selection on the stored scores.
     * The scoring path clears discoveryIdle, and only a resurrection sets it back here, so the
     * caller must call markDiscoveryIdle afterwards.
     */
    suspend fun isLogoDiscovered(
        bitmap: Bitmap,
        channel: String,
        frameTimestamp: Long,
        wasCroppingEnabled: Boolean,
        forceDebug: Boolean,
        streamQualityHint: Int
    ): Boolean {
        Timber.d("isLogoDiscovered")
        val previousKeeper = this.quadrantFound[channel]
        if (checkServerDegradation && isServiceDegradedByServer()) {
            if (previousKeeper != null) {
                Timber.e("(prediscovery) we rejected an active logohunt due to degraded service request")
            }
            return false
        }

        if (previousKeeper != null) {
            val theAttempts = this.attempts[channel] ?: -1
            val theGoodCount = this.quadrantGoodCount[channel] ?: -1
            Timber.d("should I quick return? theAttempts $theAttempts, theGoodCount $theGoodCount")
            val anySecondChances = this.secondChances[channel]?.any { it } == true
            Timber.d("any secondChances on the table? $anySecondChances")
            // Quick success for a settled channel: over 21 attempts, or over 12 with no second
            // chance pending, when the quadrant is valid and has passed detection at least once.
            if ((theAttempts > 21 || !anySecondChances && theAttempts > 12) && previousKeeper >= 0 && theGoodCount > 0) {
                Timber.e("refusing service due to high attempt count")
                return true
            }
        } else {
            if (!discoveryIdle) {
                Timber.e("(discovery) last process is still ongoing, thus we reject")
                return false
            }
            discoveryIdle = false
            // Resurrection is tried only when no quadrant is marked bad and no brigade is loaded,
            // so bad marks kept by nukeMinionsKeepBad force a fresh hunt.
            val anyQuadrantBad = this.quadrantBad[channel]?.filter { it }?.isNotEmpty() == true
            if (!anyQuadrantBad && !isTheBrigadeAlreadyLoadedInMemory(channel)) {
                // Only viewMode 0 updates the stored row's last-access time and sets
                // PlayerActivity.logoResurrected.
                val updateAccess = PlayerActivity.viewMode == 0
                Timber.e("anyMinionsBeforeResurrectionAttempt ${this.minionBrigades.size}")
                val resurrected = tryResurrectBrigadeFromDb(
                    channel,
                    PlayerActivity.playerView.scaleX,
                    PlayerActivity.playerView.scaleY,
                    wasCroppingEnabled,
                    updateAccess
                )
                if (resurrected != null) {
                    if (updateAccess) {
                        PlayerActivity.logoResurrected = true
                    }
                    discoveryIdle = true
                    return true
                }
            }

            val brigade = createBrigadeFromChannel(channel, wasCroppingEnabled, false)
            if (brigade != null) {
                Timber.d("getting scores for $channel, wasCroppingEnabled: $wasCroppingEnabled")
                var discoveryScores = intArrayOf(0, 0, 0, 0)
                var unchangedFrame = false
                // without a view model, or when the server's round fails, each minion scores the frame itself
                val serverPoints = serverRoundPoints(bitmap, channel, wasCroppingEnabled, brigade, streamQualityHint)
                // Server points take priority; otherwise each minion is asked in turn with
                // DiscoverLogo for its own quadrant. unchangedFrame compares the result with the
                // previous round's stored scores.
                runBlocking {
                    discoveryScores = serverPoints ?: brigade.mapIndexed { quadrant, pid ->
                        requestAwait<Int>(pid, DiscoverLogo(bitmap, quadrant))
                    }.toIntArray()
                    unchangedFrame = discoveryScores.contentEquals(quadrantScores[channel])
                }
                if (this.quadrantScores[channel] != null) {
                    for ((index, score) in discoveryScores.withIndex()) {
                        this.quadrantScores[channel]?.set(index, score)
                    }
                }
                if (this.attempts[channel] != null) {
                    // A repeat of identical scores is not counted once attempts exceed 2; for
                    // example, attempts 3 and the same four scores keep the count at 3, so a
                    // frozen picture alone never passes the gate of 6.
                    if (!(unchangedFrame && this.attempts[channel]!! > 2)) {
                        this.attempts[channel] = this.attempts[channel]?.plus(1) ?: 0
                    }
                }
            }
        }

        // Reached after scoring and also for a channel that already has a quadrant, so selection
        // re-runs on stored scores on every call once attempts exceed 6.
        val attemptCount = this.attempts[channel]!!
        if (attemptCount > 6) {
            Timber.d("final determine highest scores for $channel")
            var bestQuadrant = -1
            var bestScore = -1
            val myScoresArr = this.quadrantScores[channel]
            if (myScoresArr != null) {
                Timber.d("myScoresArr ${myScoresArr.contentToString()}")
                // activeCount counts scores above 150, while lowestActive uses >= 150 and feeds
                // only the first test below.
                val activeCount = myScoresArr.count { it > 150 }
                val lowestActive = myScoresArr.filter { it >= 150 }.minOrNull() ?: -1
                // Because && binds tighter than ||, this test equals activeCount in 1..3, so the
                // else branch runs only when all four quadrants score above 150; with none above
                // 150, no quadrant is picked.
                if (lowestActive >= 0 && activeCount == 1 || activeCount in 1..3) {
                    Timber.d("lone one or two found and selecting the smallest for some reason for $channel, from $activeCount active")
                    val eligible = myScoresArr.indices.filter { myScoresArr[it] > 150 && this.quadrantBad[channel]?.get(it) != true }
                    if (eligible.isEmpty()) {
                        bestQuadrant = -1
                    } else {
                        // A random eligible quadrant (above 150, not bad) wins and its score
                        // becomes the threshold; with none eligible, nothing is picked.
                        bestQuadrant = eligible[Random.nextInt(eligible.size)]
                        if (this.quadrantBad[channel]?.get(bestQuadrant) == true) {
                            bestQuadrant = -1
                        } else {
                            bestScore = myScoresArr[bestQuadrant]
                            this.thresholds[channel] = bestScore
                            Timber.d("Override low outlier with Random index: $bestQuadrant, Value: ${myScoresArr[bestQuadrant]}")
                        }
                    }
                } else if (activeCount >= 2) {
                    // findOutlierIndex needs at least three scores and is reached here only with
                    // all four above 150, so its index into the filtered list is also an index
                    // into myScoresArr.
                    val outlierIndex = (if (activeCount > 2) myScoresArr.findOutlierIndex() else null) ?: -1
                    if (outlierIndex < 0 || myScoresArr[outlierIndex] <= 150) {
                        Timber.d("no outliers for $channel, from $activeCount active")
                        val screenArea = PlayerActivity.playerView.height * PlayerActivity.playerView.width
                        for ((index, score) in this.quadrantScores[channel]!!.withIndex()) {
                            val areaWidth = this.candidateAreas[channel]?.get(index)?.first ?: -1
                            val areaHeight = this.candidateAreas[channel]?.get(index)?.second ?: -1
                            val area = areaHeight * areaWidth
                            Timber.d("determine highest scores for $index: $score with area of $area for screen of $screenArea")
                            val percentOfScreen = area.toDouble() / screenArea * 100
                            val competitorCount = this.quadrantScores[channel]?.withIndex()?.count { it.index != index && it.value > 150 } ?: 0
                            val anyExistingCompetitors = competitorCount > 0
                            Timber.d("logo wants to be % OfScreen $percentOfScreen")
                            Timber.d("anyExistingCompetitors $anyExistingCompetitors")
                            val isBad = this.quadrantBad[channel]?.get(index) == true
                            // The highest positive score among quadrants not marked bad wins, ties
                            // going to the later index, and the threshold follows each new leader.
                            if (score > 0 && score >= bestScore && !isBad) {
                                Timber.d("grab area of $area")
                                this.thresholds[channel] = score
                                bestScore = score
                                bestQuadrant = index
                            }
                        }
                    } else {
                        Timber.d("busy logos, sports/news mode, found outlier index $outlierIndex of ${myScoresArr[outlierIndex]} for $channel, from $activeCount active")
                        val eligible = myScoresArr.indices.filter { myScoresArr[it] > 150 && this.quadrantBad[channel]?.get(it) != true }
                        if (eligible.isEmpty()) {
                            bestQuadrant = -1
                        } else {
                            bestQuadrant = eligible[Random.nextInt(eligible.size)]
                            if (this.quadrantBad[channel]?.get(bestQuadrant) == true) {
                                bestQuadrant = -1
                            } else {
                                bestScore = myScoresArr[bestQuadrant]
                                this.thresholds[channel] = bestScore
                                Timber.d("Override low outlier with Random index: $bestQuadrant, Value: ${myScoresArr[bestQuadrant]}")
                            }
                        }
                    }
                }
            }
            // A pick needs a score above 50; for example, scores [210, -1, -1, -1] after seven
            // attempts make quadrant 0 the only eligible one, with score 210.
            if (bestScore > 50) {
                Timber.i("got a new logo discovered for $channel in sector $bestQuadrant, scoring $bestScore")
                Timber.d("any quadrantBad ${this.quadrantBad[channel]?.filter { it }?.isNotEmpty()}")
                Timber.d("quadrantBad[$channel] ${this.quadrantBad[channel]?.contentToString()}")
                if (bestQuadrant >= 0 && this.quadrantBad[channel]?.get(bestQuadrant) == true) {
                    Timber.e("refusing to quick set a bad quadrant")
                    return false
                }
                // The quadrant is set only once its minion confirms a template through AmIWindy;
                // otherwise later frames keep the hunt going.
                if (!isBlowingAGale(channel, bestQuadrant)) {
                    Timber.d("corner $bestQuadrant of $channel holds no template yet, the hunt goes on")
                    return false
                }
                this.quadrantFound[channel] = bestQuadrant
                // frames are held to the found minion's own running average, not to the discovery's best
                this.thresholds[channel] = myQuadThreshForChannelUpdatedAvg(channel)
                return true
            }
            return false
        }
        Timber.d("will later determine highest scores for $channel when attempts ${this.attempts[channel]} exceed 6")
        return false
    }

    /**
     * Release minions build their templates from the server's answers alone (a plain frame sends a
     * windy one back to noWind), so with a view model a frame's scores are the points of the
     * server's round for the brigade (isLogoDiscoveredBody); null without one or when it fails.
     */
    suspend fun serverRoundPoints(bitmap: Bitmap, key: String, cropping: Boolean, brigade: Array<PID>, quality: Int): IntArray? {
        if (viewModel == null || BuildConfig.DISABLED!!) return null
        // Any exception, a timeout included, ends in null so the caller falls back to asking the
        // minions one by one.
        return try {
            coroutineScope {
                isLogoDiscoveredTask(this, this@LogoDiscoveryHunterService, bitmap, key, cropping, brigade,
                    Ref.ObjectRef<IntArray>().apply { element = IntArray(4) }, quality,
                    Ref.ObjectRef<List<Mat>>().apply { element = emptyList() }, bitmap.width > 720, 3250L, Ref.BooleanRef()).await()
            }
        } catch (e: Exception) {
            Timber.e("server round for $key failed: $e")
            null
        }
    }

    /**
     * Only a minion blowing a gale holds its corner's template and scores plain frames against it: it
     * answers AmIWindy with false, a windy one with true (a plain frame sends it back to noWind), the
     * calmer ones not at all.
     */
    private suspend fun isBlowingAGale(channel: String, quadrant: Int): Boolean = runCatching {
        // Waits at most 500 ms; runCatching turns a timeout, a missing brigade or a bad index into
        // false, and a true reply also gives false.
        requestAwait<Boolean>(minionBrigades[channel]!![quadrant], AmIWindy, Duration.ofMillis(500)) == false
    }.getOrDefault(false)

    fun isTheBrigadeAlreadyLoadedInMemory(channel: String): Boolean {
        Timber.d("isTheBrigadeAlreadyLoadedInMemory")
        return this.minionBrigades[channel] != null
    }

    /**
     * Rebuilds a brigade from the first row findRecentByNameAndScale returns for this channel and
     * player scale, returning it or null. The stored PNG is decoded and converted with the same
     * steps SaveLogoWorker used when it judged the grab, and the gray mat's hash must equal
     * imageHash before anything is spawned. The corner minion is seeded with the stored threshold,
     * mat and coordinates, and the per-key state is set as if discovery had finished at that
     * corner.
     */
    fun tryResurrectBrigadeFromDb(
        channel: String,
        scaleX: Float,
        scaleY: Float,
        wasCroppingEnabled: Boolean,
        updateAccess: Boolean
    ): Array<PID>? {
        Timber.d("tryResurrectBrigadeFromDb")
        // The lookup window starts one hour (3 600 000 ms) before now.
        val since = System.currentTimeMillis() - 3600000
        val candidates: List<MyLogoEnt> = try {
            myLogoDao.findRecentByNameAndScale(channel, scaleX, scaleY, since)
        } catch (e: Exception) {
            Timber.e("Error with room db interaction, delete it maybe: $e")
            emptyList()
        }
        Timber.d("le found ${candidates.size} candidates to ressurect")
        if (candidates.isEmpty()) {
            return null
        }
        val best = candidates[0]
        if (best.image == null) {
            Timber.d("le found ${best.name} has no image, aborting resurection")
            return null
        }
        val currentTimeMillis = System.currentTimeMillis()
        // A row accessed less than 200 000 ms ago is skipped; for example, one touched 150 s ago
        // returns null so a fresh grab is hunted.
        if (currentTimeMillis - best.lastAccessed < 200000L) {
            Timber.d("it was acessed recently, perhaps user wants a new grab")
            return null
        }
        val storedImage = BitmapFactory.decodeByteArray(best.image!!, 0, best.image!!.size)
        val mutableCopy = storedImage.copy(Bitmap.Config.ARGB_8888, true)
        val androidConverter = AndroidFrameConverter()
        val toMatConverter = OpenCVFrameConverter.ToMat()
        val frame = androidConverter.convert(mutableCopy)
        val colorMat = toMatConverter.convert(frame)
        val grayMat = Mat(storedImage.height, storedImage.width, 0)
        opencv_imgproc.cvtColor(colorMat, grayMat, 6)
        androidConverter.close()
        toMatConverter.close()
        val isSimilar = hashOfMat(grayMat) == best.imageHash
        Timber.d("check if Mats isSimmilar $isSimilar")
        if (!isSimilar) {
            Timber.d("your resurrection skills suck ")
            return null
        }
        Timber.d("you resurrected a saved logo image mat perfectly ${best.imageHash}")
        this.quadrantImages[channel] = storedImage
        Timber.d("the resurrected image should show up in viewfinder now")
        val corner = best.corner
        if (updateAccess) {
            myLogoDao.updateLastAccessed(currentTimeMillis, channel)
        }
        Timber.d("logo coords are ${best.logoCoords?.contentToString()}")
        var myPids = arrayOf<PID>()
        val scores = intArrayOf(-1, -1, -1, -1)
        // corner must be 0..3; only that quadrant gets a score, and the rest stay -1.
        scores[corner] = best.threshhold
        for (i in 0 until 4) {
            val tempRef = if (BuildConfig.DISABLED!!) {
                spawn(fromProducer(CreateBrigadeFromChannelProp1(channel, i)))
            } else {
                spawn(fromProducer(CreateBrigadeFromChannelProp2(channel, i)))
            }
            if (i == 0) {
                myPids = arrayOf(tempRef, tempRef, tempRef, tempRef)
            } else {
                myPids[i] = tempRef
            }
            // Unlike createBrigadeFromChannel, uncropped minions here get EnableMaxLeniency even
            // when contour split is on.
            if (!wasCroppingEnabled) {
                tempRef.send(SetNoTemplateCropping)
                tempRef.send(EnableMaxLeniency)
            }
            if (refusalOfBleaching) {
                tempRef.send(EnableRefusalOfBleaching())
            }
            if (contourSplitEnabled) {
                tempRef.send(EnableLogoContourSplit)
            }
            if (corner == i) {
                tempRef.send(ForceSeedPopulateWithDBMat(best.threshhold, grayMat, best.logoCoords))
            }
        }
        this.quadrantScores[channel] = scores
        this.quadrantBad[channel] = arrayOf(false, false, false, false)
        this.secondChances[channel] = arrayOf(false, false, false, false)
        // 7 is past the selection gate of 6, and retry and stream quality start at fixed values
        // for a resurrected channel.
        this.attempts[channel] = 7
        this.retryCounts[channel] = 5
        this.minionBrigades[channel] = myPids
        this.thresholds[channel] = best.threshhold
        this.streamQualities[channel] = StreamQuality(-1)
        this.quadrantGoodCount[channel] = 0
        this.resurrectedChannels[channel] = true
        this.quadrantFound[channel] = corner
        Timber.d("$channel brigade resurrected in quad $corner, joining, minionBrigade count: ${this.minionBrigades.size}")
        return this.minionBrigades[channel]
    }

    // rechecks the other promising quadrants and moves to the best one that clearly beats its earlier score
    suspend fun secondChanceDraw (bitmap: Bitmap,channel: String):Int   {
        Timber.d("secondChanceDraw wants to run")
        // Needs a found quadrant; returns the newly chosen quadrant, or -1 when no rival beats its
        // stored score.
        val storePreviousKeeper = quadrantFound[channel] ?: -1
        if (storePreviousKeeper < 0) {
            return -1
        }

        Timber.d("secondChanceDraw, currently thought was best was $storePreviousKeeper")
        val worthRechecking = arrayOf(false,false,false,false)
        if (quadrantScores[channel] != null) {
            Timber.d("quadrantScores[channel] ${quadrantScores[channel]?.contentToString()} ")
            Timber.d("quadrantBad[channel] ${quadrantBad[channel]?.contentToString()} ")
            Timber.d("quadrantFound[channel] ${quadrantFound[channel]} ")
            for ((index, element) in this.quadrantScores[channel]!!.withIndex()) {
                // Worth rechecking means a positive stored score, not the current quadrant, and an
                // explicit false in quadrantBad, so a channel without a bad array rechecks
                // nothing.
                if (element > 0) {
                    if (this.quadrantFound[channel] == null || index != this.quadrantFound[channel]) {
                        if (quadrantBad[channel]?.get(index) == false) {
                            worthRechecking[index] = true
                            Timber.d("$index worth rechecking ")
                        }
                    }
                }
                if (quadrantBad[channel]?.get(index) == true) {
                    Timber.d("$index was bad ")
                }
            }
        }

        val beatsStoredScore = arrayOf(false,false,false,false)
        var bestPreviousScore = -1

        for (i in 0..3) {
            val lowestQuadScore = quadrantScores[channel]?.get(i) ?: -1
            // The stored score must also exceed 30.
            if (worthRechecking[i] && lowestQuadScore > 30) {
                // Each call clears detectionIdle, so markDetectionIdle follows it for the next recheck.
                val freshResult = isLogoDetected(
                    bitmap,
                    channel,
                    i,
                    -1
                )
                markDetectionIdle()
                // The current quadrant is marked bad as soon as any recheck runs, even when no
                // rival then wins, so a -1 result can leave the found quadrant flagged bad.
                this.quadrantBad[channel]?.set(storePreviousKeeper, true )
                Timber.d("$i was rechecked ")
                // A rival wins with a fresh score above 80 and above 1.3 times its stored score;
                // for example, stored 200 needs more than 260.
                beatsStoredScore[i] = freshResult.first > 80 && freshResult.first > (lowestQuadScore * 1.3)
            }
        }

        var kick = false
        for (i in 0..3) {
            if (beatsStoredScore[i]) {
                // Among winners, the one with the highest stored score is chosen, and its stored
                // score, not the fresh one, becomes the threshold.
                val previousBest = quadrantScores[channel]?.get(i) ?: 100

                if (previousBest > bestPreviousScore) {
                    this.quadrantFound[channel] = i
                    this.thresholds[channel] = previousBest
                    bestPreviousScore = previousBest
                    Timber.d("$i was better ")
                    kick = true
                    // keeps overwriting so the highest previous score wins
                }
            }
        }

        Timber.d("secondChanceDraw got another? $kick")
        return if (kick) {
             this.quadrantFound[channel]!!
        } else {
            -1
        }


    }


    suspend fun serviceDegradedByServerFor() : Int {
        return this.viewModel?.isServiceDegraded() ?: 0
    }




    /**
     * Forces the given corner: every other corner becomes bad, scores reset to zeros, and the
     * threshold takes that corner's old score, or 100 when none remains. With no corner found yet,
     * nukeAllMinions first stops every channel's brigades and clears all state, so the threshold
     * ends at 100 and quadrantFound stays unset. An out-of-range corner throws inside the try
     * blocks and is only printed.
     */
    fun setCornerOverride (theOverridenCorner : Int, whichRoom: String) {
        // marks every other corner bad and sets the given one as found
        Timber.d("setCornerOverride, quad at first point: ${this.quadrantFound[whichRoom].toString()}")


        val storePreviousKeeper = this.quadrantFound[whichRoom] ?: -1
        if (storePreviousKeeper < 0 ) {
            // nukeAllMinions below clears these marks, and they are set again after it.
            this.quadrantBad[whichRoom] = arrayOf(true,true,true,true)
            try {
                this.quadrantBad[whichRoom]?.set(theOverridenCorner, false)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            runBlocking {
                nukeAllMinions(whichRoom)
            }

            Timber.d("nuking failed never set before room")
        } else {
            // we trick it to think it was there the whole time
            this.quadrantFound[whichRoom] = theOverridenCorner
        }

        Timber.d("quadrantFound after set: ${this.quadrantFound[whichRoom]}")
        this.quadrantBad[whichRoom] = arrayOf(true,true,true,true)
        try {
            this.quadrantBad[whichRoom]?.set(theOverridenCorner, false)
            val previousBest: Int = this.quadrantScores[whichRoom]?.get(theOverridenCorner) ?: 100
            this.quadrantScores[whichRoom] = intArrayOf(0,0,0,0)
            this.thresholds[whichRoom] = previousBest


        } catch (e: Exception) {
            e.printStackTrace()
        }

        Timber.d("final quadrantBad[$whichRoom]?: ${this.quadrantBad[whichRoom]?.contentToString()}")

    }

    /**
     * Builds an uncropped brigade if the channel has none (its minions get SetNoTemplateCropping,
     * and EnableMaxLeniency unless contour split is on), then sends EnableMaxLeniency to the given
     * index, which must be 0..3.
     */
    fun sendMaxLeniencyToMinion (idOfFoundQuadrant: Int, channel: String) {
        val brigadePIDs = createBrigadeFromChannel(channel, false, false)
        if (brigadePIDs != null ) {
            brigadePIDs[idOfFoundQuadrant].send(EnableMaxLeniency)
        }


    }



    /**
     * Degraded only when the user's abilities contain DEGRADED and the server reports a level
     * above 0; the level is fetched only after the abilities check passes.
     */
    suspend fun isServiceDegradedByServer(): Boolean {


        val userAbilities : String? = this.viewModel?.getUserAbilities()
        if (!userAbilities!!.contains("DEGRADED")) {
            return false
        }

        val degradedLevel: Int? = this.viewModel?.isServiceDegraded()
        Timber.d("isCurrentlyDegradedServiceForUser $degradedLevel")
        if ((degradedLevel ?: 0) > 0) {
            Timber.e("(prediscovery) server degrades your abilities, thus we reject")
            return true
        }
        return false
    }

    /**
     * Busy flags: isLogoDiscovered and isLogoDetected clear them when they start work, and only
     * markDiscoveryIdle, markDetectionIdle or a resurrection set them back.
     */
    var discoveryIdle : Boolean = true
    var detectionIdle : Boolean = true

    /**
     * Stops set i's four minions and drops the set from infractionSets and minionBrigades;
     * infractionSetCount is unchanged, so list positions shift while key numbers do not.
     */
    fun killInfractionSet(i: Int) {
        Timber.d("killInfractionSet $i")
        val myPids = this.minionBrigades["$infractionKey$i"]
        if (myPids != null) {
            for ((_,pid) in myPids.withIndex()) {
                pid.stop()
            }
            this.infractionSets.remove(myPids)
            this.minionBrigades.keys.removeIf { it == "$infractionKey$i" }

        }
    }

    /**
     * After the numbered loop, any remaining key with the infraction prefix is removed, and the
     * list and count are reset.
     */
    fun killInfractionSets() {
        Timber.d("killInfractionSets $infractionSetCount")
        // when infractionsetcoun is 0, there is a single loop that simply doesnt find it
        val iterations =  infractionSetCount
        if (iterations >= 0) {
            for (i in 0..iterations) {
                val key = "$infractionKey$i"
                val myPids = this.minionBrigades[key]
                if (myPids != null) {
                    for ((_,pid) in myPids.withIndex()) {
                        pid.stop()
                    }
                    this.infractionSets.remove(myPids)
                    this.minionBrigades.keys.removeIf { it == "$infractionKey$i" }
                }
            }
        }
        this.infractionSets.clear()
        this.infractionSetCount = 0
        this.minionBrigades.keys.removeIf { it.startsWith(infractionKey) }
    }

    /**
     * Inserts the channel's grab only when a corner is found, SaveLogoWorker judged it
     * resurrectable and not too shaky, and it carries image bytes; returns whether it inserted.
     * theLastNetworkResultKnown is passed as the overwrite flag that skips the shakiness
     * comparison.
     */
    fun myDBsaveThisPrimaryLogo (myFormattedLogoLessImg: MyLogoEnt, theLastNetworkResultKnown: Boolean) : Boolean {
        Timber.d("myDBsaveThisPrimaryLogo")
        val dbResults = myLogoDao.findByName(myFormattedLogoLessImg.name)
        val quadrantFound = this.quadrantFound[myFormattedLogoLessImg.name]
        if (quadrantFound == null ) {
            Timber.d("no corner found to operational at this time")
            return false
        }
        myFormattedLogoLessImg.corner = quadrantFound
        myFormattedLogoLessImg.logoCoords = this.quadrantTiming[myFormattedLogoLessImg.name]
        var resurrectable = false
        var shakyGrab = false

        // Blocks the calling thread until SaveLogoWorker finishes on Dispatchers.IO; the callback
        // fills shakyGrab and resurrectable.
        runBlocking {
            myLogoDao.operateOnExistingWithinSameResolution(
                dbResults,
                myFormattedLogoLessImg,
                imageEncoder,
                theLastNetworkResultKnown
            ) { result ->
                shakyGrab = result.first
                resurrectable = result.second
            }
        }

        if (!resurrectable) {
            Timber.e("very unresurrectable scheme ")
            return false
        }
        if (shakyGrab) {
            Timber.e("very shakey grab in comparison to what is in")
            return false
        }


        Timber.d(" size of image ${myFormattedLogoLessImg.image?.size}")
        // SaveLogoWorker sets image only for a resurrectable grab, so a missing or empty image
        // returns false.
        if ((myFormattedLogoLessImg.image?.size ?: -1) > 0) {
            myLogoDao.insert(myFormattedLogoLessImg)
            return true
        } else {
            return false
        }

    }

    fun hashMat(mat: Mat): String = hashOfMat(mat)

    suspend fun awaitLogo(ent: MyLogoEnt) = deferredPrimaryLogoResult(this, ent)

    // weighs the grab against the stored rows of its name at the same scale; the callback gets (too shaky, resurrectable)
    private suspend fun MyLogoDao.operateOnExistingWithinSameResolution(list: List<MyLogoEnt>, ent: MyLogoEnt, encoder: JavaCVImgEncHelper, overwrite: Boolean, callback: (Pair<Boolean, Boolean>) -> Unit) {
        val tooShaky = Ref.BooleanRef()
        val resurrectable = Ref.BooleanRef()
        // Only rows with exactly the same scaleX and scaleY are passed, and SaveLogoWorker
        // compares against the first of them.
        SaveLogoCoroutine.run(list.filter { it.scaleX == ent.scaleX && it.scaleY == ent.scaleY }, ent, this@LogoDiscoveryHunterService, overwrite, tooShaky, resurrectable)
        callback(Pair(tooShaky.element, resurrectable.element))
    }

    fun getQuadrantGoodCount (channel: String): Int = (this.quadrantGoodCount[channel] ?: -1)

    fun getQuadrantImageForChannel (channel: String): Bitmap   {

        Timber.d("myQuadLogoImageForChannel")

        // placeholder bitmap when nothing was captured for the channel yet
        return this.quadrantImages[channel] ?: Bitmap.createBitmap(111, 111, Bitmap.Config.RGB_565)
    }

    fun getThresholdForChannel (channel: String): Int = (this.thresholds[channel] ?: -1)

    /**
     * Asks the found quadrant's minion for RequestNewMedianthAsThreshold and returns 90% of the
     * reply, truncated; for example, 300 gives 270. The channel needs a threshold and a found
     * quadrant with a minion, or the !! throws.
     */
    fun myQuadThreshForChannelUpdatedAvg (forChannel: String): Int  {
        Timber.d("myQuadThreshForChannelUpdatedAvg, quadrantGoodCount ${this.quadrantGoodCount[forChannel].toString()} ")
        var theScore = this.thresholds[forChannel]!!
        val foundQuadrant = this.quadrantFound[forChannel]
        var theLogoTemplateBrigade : PID? = null
        if (foundQuadrant != null ) {
            theLogoTemplateBrigade = this.minionBrigades[forChannel]?.get(foundQuadrant)
        }
        val templateMinion = theLogoTemplateBrigade!!

        runBlocking {
            theScore = requestAwait<Int>(templateMinion, RequestNewMedianthAsThreshold)
        }

        return (theScore * 0.9).toInt()

    }

    // cleaning functions

    fun nukeAllMinions (channel: String?) : Boolean {
        // Returns true when the channel kept its state because it had a found quadrant.
        // quadrantImages, infraction sets, seed tokens and downscaled are reset whether or not a
        // channel is preserved.
        Timber.d("nukeAllMinions")
        val preserveChannel = channel != null && (this.quadrantFound[channel] ?: -1) >= 0
        // Every brigade is stopped except the preserved channel's. Preserving keeps only that
        // channel's state entries.
        for ((key, brigade) in this.minionBrigades) {
            if (brigade != null && !(preserveChannel && key == channel)) {
                for (pid in brigade) {
                    pid.stop()
                }
            }
        }

        killInfractionSets()

        if (preserveChannel) {
            Timber.d("nukeAllMinions, preserving $channel")

            this.minionBrigades.keys.removeIf { it != channel }
            this.quadrantFound.keys.removeIf { it != channel }
            this.streamQualities.keys.removeIf { it != channel }
            this.quadrantTiming.keys.removeIf { it != channel }
            this.candidateAreas.keys.removeIf { it != channel }
            this.quadrantBad.keys.removeIf { it != channel }
            this.secondChances.keys.removeIf { it != channel }
            this.quadrantGoodCount.keys.removeIf { it != channel }
            this.resurrectedChannels.keys.removeIf { it != channel }
            this.quadrantScores.keys.removeIf { it != channel }
            this.thresholds.keys.removeIf { it != channel }
            this.attempts.keys.removeIf { it != channel }
            this.retryCounts.keys.removeIf { it != channel }

        } else {
            this.minionBrigades.clear()
            this.quadrantFound.clear()
            this.streamQualities.clear()
            this.quadrantTiming.clear()
            this.candidateAreas.clear()
            this.quadrantBad.clear()
            this.secondChances.clear()
            this.quadrantGoodCount.clear()
            this.resurrectedChannels.clear()
            this.quadrantScores.clear()
            this.thresholds.clear()
            this.attempts.clear()
            this.retryCounts.clear()
        }



        this.quadrantImages.clear()
        this.infractionSets.clear()
        this.infractionSetCount = 0
        this.seedTokenA = -435089135
        this.seedTokenB = -435023342
        this.downscaled = false
        return preserveChannel
    }

    /**
     * Stops one channel's brigade and drops its entries, bad marks included; quadrantGoodCount and
     * resurrectedChannels keep theirs, and nothing happens without a brigade.
     */
    fun nukeMinions(channel: String) {
        Timber.d("nukeMinions of $channel")
        val brigadeRef = this.minionBrigades[channel]
        if (brigadeRef != null) {
            for ((_, pid) in brigadeRef.withIndex()) {
                pid.stop()
            }
            this.minionBrigades.keys.removeIf { it == channel }
            this.quadrantFound.keys.removeIf { it == channel }
            this.streamQualities.keys.removeIf { it == channel }
            this.quadrantTiming.keys.removeIf { it == channel }
            this.candidateAreas.keys.removeIf { it == channel }
            this.quadrantBad.keys.removeIf { it == channel }
            this.secondChances.keys.removeIf { it == channel }
            this.quadrantScores.keys.removeIf { it == channel }
            this.thresholds.keys.removeIf { it == channel }
            this.attempts.keys.removeIf { it == channel }
            this.retryCounts.keys.removeIf { it == channel }
            this.quadrantImages.keys.removeIf { it == channel }
        }
    }


    /**
     * Same as nukeMinions except that quadrantBad stays, so the next createBrigadeFromChannel with
     * resetQuadrantBad false and isLogoDiscovered's resurrection test still see the bad marks.
     */
    fun nukeMinionsKeepBad(channel: String)  {
        Timber.d("nukeMinionsKeepBad of $channel")
        val brigadeRef = this.minionBrigades[channel]
        if (brigadeRef != null) {

            for ((i, pid) in brigadeRef.withIndex()) {
                Timber.d("is minion $i of $channel bad? ${this.quadrantBad[channel]?.get(i)}")
                pid.stop()
            }
            this.minionBrigades.keys.removeIf { it == channel }
            this.quadrantFound.keys.removeIf { it == channel }
            this.streamQualities.keys.removeIf { it == channel }
            this.quadrantTiming.keys.removeIf { it == channel }
            this.candidateAreas.keys.removeIf { it == channel }
            this.secondChances.keys.removeIf { it == channel }
            this.quadrantScores.keys.removeIf { it == channel }
            this.thresholds.keys.removeIf { it == channel }
            this.attempts.keys.removeIf { it == channel }
            this.retryCounts.keys.removeIf { it == channel }
            this.quadrantImages.keys.removeIf { it == channel }
        }
    }



    fun refreshChannelName(channel : String) {
         val discoveredChannelName = this.viewModel?.triggerAuthPeloton(channel)
         if (discoveredChannelName != null && discoveredChannelName.isNotEmpty()) {
             Timber.d("got updated name: $discoveredChannelName")
         }
     }



     fun notifyMovementListener(channel: String) {
         PlayerActivity.movementMenu?.listener?.discardPileSize()
     }


    /**
     * True when some quadrant other than the found one scores above 150 and is not marked bad; a
     * missing bad array counts as not bad, and quadrantScores must exist for the channel.
     */
    fun hasUncheckedHighScores (channel: String) :Boolean{
        var uncheckedHighScoreCount = 0
        for ((index,element) in this.quadrantScores[channel]!!.withIndex()) {
            if (element > 150) {
                if (this.quadrantFound[channel] == null || index != this.quadrantFound[channel]) {
                    if (!(quadrantBad[channel]?.get(index) ?:  false)) {
                        uncheckedHighScoreCount++
                    }
                }
            }
        }

        return uncheckedHighScoreCount > 0

    }

    /**
     * True when any quadrant, the found one included, scores above 300.
     */
    fun hasStrongLocalScores (channel: String) :Boolean{
        var foundHighScore = false
        for ((index,element) in this.quadrantScores[channel]!!.withIndex()) {
            Timber.d("fruitful show highest local scores for $index: $element")
            if (element > 300) {
                foundHighScore = true
            }

        }

        return foundHighScore

    }




    fun hasStrongOtherScores (channel: String) :Boolean{
        // true when a quadrant other than the current one scores above 300
        val previousKeeper = this.quadrantFound[channel]
        var foundHighScore = false
        for ((index,element) in this.quadrantScores[channel]!!.withIndex()) {
            Timber.d("fruitful show highest local scores for $index: $element")
            if (element > 300) {
                if (previousKeeper == null || index != previousKeeper) {
                    foundHighScore = true
                }
            }

        }

        return foundHighScore

    }

    /**
     * Moves the tumor brigade, with its minions still running, under the next infraction key and
     * into infractionSets, then removes tumorKey so the next tumorCheck spawns a fresh tumor
     * brigade with reset scores and attempts.
     */
    fun cloneTumorToNewInfractionSet (channel: String) {
        Timber.d("cloneTumorToNewInfractionSet")
        if (this.minionBrigades[tumorKey] != null) {
            this.minionBrigades["$infractionKey$infractionSetCount"] = this.minionBrigades[tumorKey]!!
            this.infractionSetCount++

            if (this.minionBrigades[tumorKey] != null && !this.minionBrigades[tumorKey].isNullOrEmpty()) {
                this.infractionSets.add(this.minionBrigades[tumorKey]!!)
            }


            // clean
            this.minionBrigades.keys.removeIf { it == tumorKey }
        }
    }

    /**
     * Compares the tumor brigade with the channel's own: each tumor minion gets
     * DetectLogoDebugSnapAndClipScores with the matching original minion and an empty Mat. A score
     * above 150 outside the found quadrant gives (false, -1, false). Otherwise the result is
     * (true, -1, weight), where weight is true when the found quadrant scored above half the
     * channel's threshold; for example, 160 against 300. Without a found quadrant the result is
     * (true, -1, false).
     */
    fun doubleCheckTumorToInfractionsDontMatchOriginalSourceTemplatesBuilt (infractionChannelName : String) :  Triple<Boolean,Int,Boolean> {
        Timber.d("doubleCheckTumorToInfractionsDontMatchOriginalSourceTemplatesBuilt")

        val foundQuadrant = this.quadrantFound[infractionChannelName]
        val templatesFurthestMatches: Array<Mat> = arrayOf(Mat(), Mat(), Mat(), Mat())
        var infractionOrigImageScores = intArrayOf(0,0,0,0)

        var useAlternativeDeccision = false
        var infractionTotalWeight = false
        if (foundQuadrant != null ) {
            // Both calls create a missing brigade without cropping instead of failing.
            val myPidsInfraction = createBrigadeFromChannel(tumorKey, false)
            val myPidsOrig = createBrigadeFromChannel(infractionChannelName, false)
            if (myPidsInfraction != null) {
                runBlocking {
                    infractionOrigImageScores = myPidsInfraction.mapIndexed { quadrant, pid ->
                        requestAwait<Int>(pid, DetectLogoDebugSnapAndClipScores(myPidsOrig!![quadrant], templatesFurthestMatches[quadrant]))
                    }.toIntArray()
                }


                for ((index,element) in infractionOrigImageScores.withIndex()) {
                    Timber.d("determine infraction scores for $index: $element")

                    if (element > 150 && index != foundQuadrant) {
                        useAlternativeDeccision = true
                    } else if (element > getThresholdForChannel(infractionChannelName) / 2 && index == foundQuadrant) {
                        infractionTotalWeight = true
                    }
                }
            }
        }
        if (useAlternativeDeccision) {
            Timber.d("reversing isLogoAnInfraction because an original is matched")
            if (infractionTotalWeight) {
                Timber.d("reversing theoriginallogo stance if it is not alone, kinda proves fuckery")
                infractionTotalWeight = false
            }

            return Triple(false,-1,infractionTotalWeight)

        } else {
            return Triple(true,-1,infractionTotalWeight)
        }

    }

    /**
     * Cuts the frame into four corner regions, each a third of the width and height, records a
     * brightness value per corner, and asks the first 15 infraction sets whether any corner
     * matches. Returns whether any set matched and the infractionSets position of the last
     * matching set, or -1.
     */
    suspend fun fastInfractionCheck(bitmap: Bitmap): Pair<Boolean, Int> {
        Timber.d("fastInfractionCheck has $infractionSetCount infractionSetCounts to check, arrListSize: ${infractionSets.size}")
        var matchedSetIndex = -1

        // split the frame into its four corners, gray for matching and color for brightness
        val toMatConverter = OpenCVFrameConverter.ToMat()
        val androidConverter = AndroidFrameConverter()
        val darkness = intArrayOf(-1, -1, -1, -1)
        var grayQuadrants = arrayOf(Mat(), Mat(), Mat(), Mat())
        var colorQuadrants = arrayOf(Mat(), Mat(), Mat(), Mat())
        try {
            val bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            val frameMat = toMatConverter.convert(androidConverter.convert(bitmapCopy))
            downscaled = false
            // Example: a 1280x720 frame is halved to 640x360, so each corner is 120 rows high; the
            // left corners take columns 0..212 and the right ones 426..639.
            if (bitmapCopy.width > 720) {
                downscaled = true
                opencv_imgproc.resize(frameMat, frameMat, Size(bitmapCopy.width / 2, bitmapCopy.height / 2))
            }
            val grayMat = Mat()
            opencv_imgproc.cvtColor(frameMat, grayMat, 6)
            val topLeftGray = Mat(grayMat, Range(0, frameMat.rows() / 3), Range(0, frameMat.cols() / 3 * 1))
            val topRightGray = Mat(grayMat, Range(0, frameMat.rows() / 3), Range(frameMat.cols() / 3 * 2, frameMat.cols()))
            val bottomLeftGray = Mat(grayMat, Range(frameMat.rows() / 3 * 2, frameMat.rows()), Range(0, frameMat.cols() / 3 * 1))
            val bottomRightGray = Mat(grayMat, Range(frameMat.rows() / 3 * 2, frameMat.rows()), Range(frameMat.cols() / 3 * 2, frameMat.cols()))
            val topLeftColor = Mat(frameMat, Range(0, frameMat.rows() / 3), Range(0, frameMat.cols() / 3 * 1))
            val topRightColor = Mat(frameMat, Range(0, frameMat.rows() / 3), Range(frameMat.cols() / 3 * 2, frameMat.cols()))
            val bottomLeftColor = Mat(frameMat, Range(frameMat.rows() / 3 * 2, frameMat.rows()), Range(0, frameMat.cols() / 3 * 1))
            val bottomRightColor = Mat(frameMat, Range(frameMat.rows() / 3 * 2, frameMat.rows()), Range(frameMat.cols() / 3 * 2, frameMat.cols()))
            // clone() copies the regions out, since Mats built from ranges share the frame's data.
            grayQuadrants = arrayOf(topLeftGray.clone(), topRightGray.clone(), bottomLeftGray.clone(), bottomRightGray.clone())
            colorQuadrants = arrayOf(topLeftColor.clone(), topRightColor.clone(), bottomLeftColor.clone(), bottomRightColor.clone())
            for (i in 0 until 4) {
                val hsvMat = Mat()
                opencv_imgproc.cvtColor(colorQuadrants[i], hsvMat, 40)
                val mean = opencv_core.mean(hsvMat)
                Timber.d("darkness[$i] ${mean.get(2L)}")
                // darkness holds the truncated mean of the converted corner's third channel.
                darkness[i] = mean.get(2L).toInt()
            }
        } catch (e: Exception) {
            // On failure the corners stay empty Mats and darkness stays -1, yet the sets are still
            // queried.
            Timber.d("${e.localizedMessage}")
            e.printStackTrace()
        }
        androidConverter.close()
        toMatConverter.close()
        val quadrants = Triple(grayQuadrants, darkness, colorQuadrants)

        var anyMatched = false
        for ((index, pids) in infractionSets.withIndex()) {
            Timber.d("rankedInfractionSetStoreArrayList $index : ")
            var setMatched = false
            // Only positions 0..14 are queried, and a set matches when any of its four minions
            // answers true.
            if (index <= 14) {
                runBlocking {
                    for ((quadrant, pid) in pids.withIndex()) {
                        if (requestAwait<Boolean>(pid, CheckInfraction(quadrants.first[quadrant], quadrants.second[quadrant], quadrants.third[quadrant]))) {
                            setMatched = true
                            matchedSetIndex = index
                        }
                    }
                }
                if (setMatched) {
                    anyMatched = true
                }
            }
        }
        return Pair(anyMatched, matchedSetIndex)
    }

    /**
     * Scores a frame with the scratch tumor brigade and returns (detected, count of tumor scores
     * above 150). It scores only when the channel has a found quadrant, but once a round has been
     * counted it judges whatever tumor scores are stored, so the sensitive branch can fire on
     * earlier scores.
     */
    fun tumorCheck(bitmap: Bitmap, channel: String, sensitive: Boolean = false): Pair<Boolean, Int> {
        Timber.d("tumorCheck")
        val foundQuadrant = this.quadrantFound[channel]
        var tumorScores = intArrayOf(0, 0, 0, 0)
        var detected = false
        var activeCount = 0
        if (foundQuadrant != null) {
            // cropped as the channel's brigade is, so a tumor's score and the channel's threshold share a scale
            val tumorPids = createBrigadeFromChannel(tumorKey, true)
            if (tumorPids != null) {
                Timber.d("getting scores for $tumorKey")
                runBlocking {
                    tumorScores = serverRoundPoints(bitmap, tumorKey, true, tumorPids, 0) ?: tumorPids.mapIndexed { quadrant, pid ->
                        requestAwait<Int>(pid, DiscoverLogo(bitmap, quadrant))
                    }.toIntArray()
                }
                if (this.quadrantScores[tumorKey] != null) {
                    for ((index, score) in tumorScores.withIndex()) {
                        this.quadrantScores[tumorKey]?.set(index, score)
                    }
                }
                // A brigade created in this call starts at 0 and reaches 1 here, so the first
                // round is judged at once.
                if (this.attempts[tumorKey] != null) {
                    this.attempts[tumorKey] = this.attempts[tumorKey]?.plus(1) ?: 0
                }
            }
        }
        if (this.attempts[tumorKey] != null && this.attempts[tumorKey]!! >= 1) {
            Timber.d("determine highest scores for $tumorKey")
            var bestQuadrant = -1
            var bestScore = -1
            if (this.quadrantScores[tumorKey] != null) {
                for ((index, score) in this.quadrantScores[tumorKey]!!.withIndex()) {
                    Timber.d("determine highest scores for $index: $score")
                    // The highest positive score wins, ties going to the later index.
                    if (score > 0 && score >= bestScore) {
                        bestScore = score
                        bestQuadrant = index
                    }
                    if (score > 150) {
                        activeCount++
                    }
                }
            }
            // Example: threshold 300, found quadrant 2 and tumor scores [0, 120, 260, 90] give
            // best 260 at quadrant 2, one active score, and 260 > 150, so the AmIWindy check
            // decides.
            if (foundQuadrant != null && bestQuadrant == foundQuadrant && this.thresholds[channel] != null
                && bestScore > this.thresholds[channel]!! / 2 && activeCount == 1
                // as a found corner, a tumor counts only once its minion holds the template
                && runBlocking { isBlowingAGale(tumorKey, bestQuadrant) }
            ) {
                Timber.d("got a new TOMOUR discovered for $tumorKey in sector $bestQuadrant, scoring $bestScore")
                detected = true
            } else if (sensitive && bestScore > 250 && activeCount >= 1) {
                Timber.d("sensitively got a new TOMOUR discovered for $tumorKey in sector $bestQuadrant, scoring $bestScore")
                detected = true
            }
        } else {
            Timber.d("will later determine highest scores for $tumorKey (tumor) when attempts ${this.attempts[tumorKey]} reach 2")
            activeCount = 0
        }
        return Pair(detected, activeCount)
    }

    fun incrementAdCountForServer () {
        Timber.d("statsIncrementAdCountForServer")
        this.viewModel?.setAdCountIncrement()
    }

    // one detection pass of LogoDetectionTask over the frame's corner at the given minion
    suspend fun detectLogo(bitmap: Bitmap, origQuality: Int, currQuality: Int, quadrant: Int?, isAdaptiveDropIn: Boolean, key: String, pidRef: Ref.ObjectRef<PID>, meanBrightness: Ref.IntRef, resultRef: Ref.IntRef) = coroutineScope {
        LogoDetectionTask(bitmap, this@LogoDiscoveryHunterService, origQuality, currQuality, isAdaptiveDropIn, quadrant, meanBrightness, resultRef, key, pidRef).run(this)
    }

    fun markDetectionIdle() {
        this.detectionIdle = true
    }

    fun markDiscoveryIdle() {
        this.discoveryIdle = true
    }


    /**
     * Gathers the four quadrant templates, then asks the final answer actors to force check each quadrant.
     */
    private suspend fun doubleCheckTumorToInfractionsDontMatchOriginalSourceTemplatesBuilt(
        templatePids: Array<Protos.PID>,
        finalAnswerPids: Array<Protos.PID>?
    ): IntArray {
        // Templates are gathered in parallel with a 3250 ms timeout each, then each template goes
        // to the matching final answer actor; the answers stay 0 when finalAnswerPids is null.
        var templates = Array(4) { Mat() }
        var quadrantAnswers = IntArray(4)
        // coroutineScope waits for the launched child, so quadrantAnswers is complete before the
        // return, and a failed request propagates out of the scope.
        coroutineScope {
            launch(Dispatchers.IO) {
                val deferredResultsTumorGroup = listOf(
                    async { Actors.requestAwait<Mat>(templatePids[0], GatherTemplate, Duration.ofMillis(3250)) },
                    async { Actors.requestAwait<Mat>(templatePids[1], GatherTemplate, Duration.ofMillis(3250)) },
                    async { Actors.requestAwait<Mat>(templatePids[2], GatherTemplate, Duration.ofMillis(3250)) },
                    async { Actors.requestAwait<Mat>(templatePids[3], GatherTemplate, Duration.ofMillis(3250)) }
                )
                Timber.d("awaiting templates for doublechecktumor")
                val templateResults = deferredResultsTumorGroup.awaitAll()
                // Each reply is unwrapped with get(), which blocks until that value is available.
                templates[0] = templateResults[0].get()
                templates[1] = templateResults[1].get()
                templates[2] = templateResults[2].get()
                templates[3] = templateResults[3].get()

                if (finalAnswerPids == null) return@launch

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
                // awaitAll either returns all three results or throws, so a normal return is 3.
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
        // Only quadrants 0..2 are dispatched, so pids and each array in forcings need at least
        // three entries; each request waits up to 3250 ms.
        for (i in 0 until 3) {
            val deferred = async<Any?> {
                // The message takes the first and third arrays before the int array, in that
                // order.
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
