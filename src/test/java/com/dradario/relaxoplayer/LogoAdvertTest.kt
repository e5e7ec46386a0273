package com.dradario.relaxoplayer

import accountserver.AccountServer
import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Format
import com.dradario.relaxoplayer.actors.LogoDiscoveryHunterService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.random.Random

/**
 * The engine from the start, with no menu touched: the first channel of the playlist plays, and
 * frames of a changing picture, grabbed as the app grabs them (ScreenshotProcessor), carry it to the
 * visual master. With a signed-in user the logo in one corner is found from the frames; frames
 * without it are an advert, muted until it returns.
 */
@RunWith(RobolectricTestRunner::class)
// legacy bitmaps: Robolectric has no native graphics for Linux on Arm
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class LogoAdvertTest {
    private lateinit var app: ActivityController<out Activity>
    private lateinit var activity: PlayerActivity
    private val channel = "http://127.0.0.1:8089/news1.ts"
    private val random = Random(21)
    private val server = AccountServer().start()

    @get:Rule
    val test = TestName()

    @Before
    fun launch() {
        PlayerActivity.logoMatchActive = false
        AccountViewModelTest.pointAppAt(RuntimeEnvironment.getApplication(), server)
        // the settings screen's logoInfractions switch, on for the test about it
        AppStarter.setPrefs("logoInfractions", test.methodName.contains("Infraction"))
        AppStarter.setPlaylist(File(javaClass.getResource("/playlists/local-channels.m3u")!!.toURI()).toURI().toString())
        app = AppStarter.launch()
        activity = app.get() as PlayerActivity
        AppStarter.awaitPlaylist()
    }

    @After
    fun finish() {
        activity.finish()
        server.stop()
    }

    /**
     * A 640x360 picture: a new background colour, ten coloured blocks and a centre patch; in the
     * given corner (0 top-left ... 3 bottom-right) a yellow elliptical ring with a bar, 80x56, 70 px in;
     * in the advert's corner, the advert's own logo: a white diamond ring, 56x56.
     */
    private fun frame(logoCorner: Int?, advertCorner: Int? = null): Bitmap {
        fun colour() = Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256))
        val pixels = IntArray(640 * 360).apply { fill(colour()) }
        fun fill(left: Int, top: Int, right: Int, bottom: Int, c: Int) {
            for (y in top until minOf(bottom, 360)) for (x in left until minOf(right, 640)) pixels[y * 640 + x] = c
        }
        repeat(10) {
            val left = random.nextInt(600)
            val top = random.nextInt(330)
            fill(left, top, left + random.nextInt(30, 160), top + random.nextInt(20, 100), colour())
        }
        fill(280, 150, 360, 210, colour())
        if (logoCorner != null) {
            val left = if (logoCorner % 2 == 0) 70 else 640 - 70 - 80
            val top = if (logoCorner < 2) 30 else 360 - 30 - 56
            for (y in 0 until 56) for (x in 0 until 80) {
                val r = (x - 39.5) * (x - 39.5) / 1600 + (y - 27.5) * (y - 27.5) / 784
                if (r in 0.62..1.0 || y in 24..31 && x in 12..67) pixels[(top + y) * 640 + left + x] = Color.rgb(250, 220, 30)
            }
        }
        if (advertCorner != null) {
            val left = if (advertCorner % 2 == 0) 80 else 640 - 80 - 56
            val top = if (advertCorner < 2) 30 else 360 - 30 - 56
            for (y in 0 until 56) for (x in 0 until 56) {
                val d = Math.abs(x - 27.5) + Math.abs(y - 27.5)
                if (d in 20.0..27.5) pixels[(top + y) * 640 + left + x] = Color.WHITE
            }
        }
        return Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, 640, 0, 0, 640, 360) }
    }

    /** Grabs frames as the app does (ScreenshotProcessor), a few hundred ms apart, until the condition holds. */
    private fun feedUntil(what: String, logoCorner: Int?, millis: Long = 60000, advertCorner: Int? = null, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + millis
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            ScreenshotProcessor(activity, System.currentTimeMillis(), Format.Builder().build(), PlayerActivity.playerView).invoke(frame(logoCorner, advertCorner))
            AppStarter.runMainLooper(300)
        }
    }

    private fun muted() = PlayerActivity.secondPlayer.volume == 0f && activity.adMuted

    /** From the start: the logo in the corner is found, stays found, its absence is an advert and its return ends it. */
    private fun discover(corner: Int) {
        // the corners go up to the account server only for a signed-in user
        AccountViewModelTest().register(ViewModelProvider(activity).get(MainViewModel::class.java), "ann", "secret9")
        feedUntil("the logo's discovery", corner, 120000) { PlayerActivity.logoMatchActive }
    }

    private fun theLogoFoundFromFramesMarksAnAdvertWhileGone(corner: Int) {
        val hunter = activity.logoHuntService
        discover(corner)
        assertEquals(corner, hunter.quadrantFound[channel])
        // frames that hold the logo keep passing its threshold: no advert
        feedUntil("the logo seen on later frames", corner) {
            assertFalse(PlayerActivity.advertActive || muted())
            hunter.getQuadrantGoodCount(channel) >= 6
        }
        feedUntil("the advert", null) { muted() && PlayerActivity.advertActive }
        // counted for the account server, through the activity's view model
        val app = activity.application as TreePlayer
        val local = (app.generatedComponent() as `DaggerTreePlayer_HiltComponents_SingletonC$SingletonCImpl`).localServiceProvider.get()
        assertTrue(AppStarter.runMainLooperUntil(3000) { runBlocking { local.getUserRun() } == "1" })
        // the advert's timer is 145 s: the sound comes back because the logo does
        feedUntil("the advert's end", corner) { !muted() && !PlayerActivity.advertActive }
    }

    @Test
    fun aLogoFoundBottomLeftStaysFoundAndItsAbsenceIsAnAdvertUntilItReturns() {
        theLogoFoundFromFramesMarksAnAdvertWhileGone(2)
        // the visual master saved the logo's row when it found it; a hunter right away hunts again
        val dao = activity.logoDatabase.getMyLogoDao()
        val row = runBlocking(Dispatchers.IO) { dao.findByName(channel) }.single()
        assertEquals(2, row.corner)
        val now = LogoDiscoveryHunterService(null, activity.hunterMasterListener).apply { setLogoDao(dao) }
        assertFalse(runBlocking(Dispatchers.IO) { now.isLogoDiscovered(frame(2), channel, 0L, true, false, 0) })
        // a later start some minutes on plays the saved slots untouched, and its frames, named for
        // slot A's channel, bring the brigade back from the row without a hunt
        runBlocking(Dispatchers.IO) { dao.updateLastAccessed(System.currentTimeMillis() - 600_000, channel) }
        app = AppStarter.relaunch(app)
        activity = app.get() as PlayerActivity
        val prime = PlayerActivity.secondPlayer
        assertEquals(listOf(channel, "http://127.0.0.1:8089/news2.ts", "http://127.0.0.1:8089/films1.ts"),
            (0 until prime.mediaItemCount).map { prime.getMediaItemAt(it).localConfiguration!!.uri.toString() })
        assertEquals(0, prime.currentMediaItemIndex)
        assertTrue(prime.playWhenReady)
        assertEquals(channel, PlayerActivity.currentChannelName)
        feedUntil("the logo resurrected", 2) { PlayerActivity.logoResurrected && PlayerActivity.logoMatchActive }
        val next = activity.logoHuntService
        assertEquals(2, next.quadrantFound[channel])
        assertEquals(row.threshhold, next.getThresholdForChannel(channel))
    }

    @Test
    fun aLogoFoundTopLeftStaysFoundAndItsAbsenceIsAnAdvertUntilItReturns() = theLogoFoundFromFramesMarksAnAdvertWhileGone(0)

    @Test
    fun aCornerThePlayerPicksIsTheOnlyOneTheHuntStartsOverOn() {
        val hunter = activity.logoHuntService
        feedUntil("the hunt on the playing channel", 1) { hunter.isTheBrigadeAlreadyLoadedInMemory(channel) }
        // the hardware/software dialog's corner choice: bottom right
        PlayerDialogClickListener(activity, 0).onClick(android.app.AlertDialog.Builder(activity).create(), DialogInterface.BUTTON_NEUTRAL)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.bottomRightButton).performClick()
        feedUntil("a new hunt", 1) { hunter.quadrantBad[channel]?.toList() == listOf(true, true, true, false) && hunter.isTheBrigadeAlreadyLoadedInMemory(channel) }
        assertEquals(null, hunter.quadrantFound[channel])
    }

    private fun toastShown(text: String) = ShadowToast.shownToastCount() > 0 && ShadowToast.showedToast(text)

    @Test
    fun withLogoInfractionsAnAdvertsCornerLogoLearnedOnceIsRecognisedInTheNextAdvert() {
        discover(2)
        feedUntil("the advert's logo learned", null, 120000, 2) { toastShown("DISCOVERED AN INFRACTION ") }
        assertTrue(toastShown("IT'S A TUMOR"))
        feedUntil("the advert's end", 2) { !PlayerActivity.advertActive }
        ShadowToast.reset()
        feedUntil("the next advert's logo recognised", null, 60000, 2) { toastShown("INFRACTION DETECTED") }
        // the set learned in the first advert, not one learned again
        assertFalse(toastShown("DISCOVERED AN INFRACTION "))
    }
}
