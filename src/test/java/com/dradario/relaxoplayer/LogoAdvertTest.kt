package com.dradario.relaxoplayer

import accountserver.AccountServer
import actor.proto.java.Actors
import android.graphics.Bitmap
import android.content.DialogInterface
import android.graphics.Color
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import com.dradario.relaxoplayer.actors.LatestImageOre
import com.dradario.relaxoplayer.actors.LogoDiscoveryHunterService
import com.dradario.relaxoplayer.logoroomdb.MyLogoEnt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import kotlin.random.Random

/**
 * The engine the activity spawns at start: frames of a channel with a steady logo in its top-right
 * corner on a changing picture reach the visual master (timerPid), which finds the logo's quadrant;
 * frames without the logo are an advert, muted until the logo returns.
 */
@RunWith(RobolectricTestRunner::class)
class LogoAdvertTest {
    private lateinit var activity: PlayerActivity
    private val channel = "logo-test-news"
    private var seed = 0
    private val server = AccountServer().start()

    @get:Rule
    val test = TestName()

    @Before
    fun launch() {
        PlayerActivity.logoMatchActive = false
        AccountViewModelTest.pointAppAt(RuntimeEnvironment.getApplication(), server)
        // the settings screen's logoInfractions switch, on for the test about it
        AppStarter.setPrefs("logoInfractions", test.methodName.contains("Infraction"))
        activity = AppStarter.launch().get() as PlayerActivity
    }

    @After
    fun finish() {
        activity.finish()
        server.stop()
    }

    /**
     * A picture that changes every frame (its colour, a few blocks); with the logo, a white sign in the top-right corner;
     * with the advert's logo, a yellow ring with a bar below where the sign would be.
     */
    private fun frame(withLogo: Boolean, advertLogo: Boolean = false): Bitmap {
        val random = Random(seed++)
        val base = random.nextInt(40, 120)
        val pixels = IntArray(480 * 270) { Color.rgb(base, base / 2, 140 - base) }
        repeat(8) {
            val left = random.nextInt(440)
            val top = random.nextInt(230)
            val shade = random.nextInt(256)
            for (y in top..minOf(top + random.nextInt(20, 90), 269)) for (x in left..minOf(left + random.nextInt(20, 120), 479)) {
                pixels[y * 480 + x] = Color.rgb(shade, 255 - shade, shade / 2)
            }
        }
        if (withLogo) {
            for (y in 20..50) for (x in 400..450) pixels[y * 480 + x] = Color.WHITE
        }
        if (advertLogo) {
            for (y in 57..87) for (x in 405..465) {
                val r = (x - 435) * (x - 435) / 900.0 + (y - 72) * (y - 72) / 225.0
                if (r in 0.6..1.0 || (y in 70..74 && x in 420..450)) pixels[y * 480 + x] = Color.YELLOW
            }
        }
        val bitmap = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, 480, 0, 0, 480, 270)
        return bitmap
    }

    /** Sends frames to timerPid as the frame path does, a few hundred ms apart, until the condition holds. */
    private fun feedUntil(what: String, withLogo: Boolean, millis: Long = 30000, advertLogo: Boolean = false, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + millis
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            Actors.send(PlayerActivity.timerPid, LatestImageOre(frame(withLogo, advertLogo), channel, -1))
            AppStarter.runMainLooper(300)
        }
    }

    /** The channel's logo, saved earlier as the hunter saves one (its top-right template); frames lock on to it. */
    private fun lockOnTheSavedLogo() {
        runBlocking(Dispatchers.IO) {
            val saver = LogoDiscoveryHunterService(null, activity.hunterMasterListener)
            saver.setLogoDao(activity.logoDatabase.getMyLogoDao())
            saver.isLogoDiscovered(frame(true), channel, 0L, true, false, 0)
            saver.markDiscoveryIdle()
            saver.quadrantFound[channel] = 1
            val before = System.currentTimeMillis() - 3_000_000
            val row = MyLogoEnt(0, channel, -1, 0, 1, 1, 0, before, before, 0, 60, 160, 0, null, null, null,
                PlayerActivity.playerView.scaleX, PlayerActivity.playerView.scaleY)
            assertTrue(saver.myDBsaveThisPrimaryLogo(row, true))
        }
        feedUntil("the logo", true) { PlayerActivity.logoMatchActive }
    }

    @Test
    fun theStartSpawnsTheEngineAndAFrameFindsTheSavedLogosQuadrant() {
        assertNotNull(PlayerActivity.timerPid)
        assertEquals(PlayerActivity.actorPid, PlayerActivity.timerPid)
        assertEquals(PlayerActivity.volumeManagerPid, PlayerActivity.secondaryActorPid)
        lockOnTheSavedLogo()
        assertEquals(1, activity.logoHuntService.quadrantFound[channel])
        assertTrue(!PlayerActivity.isSearching)
    }

    @Test
    fun framesAloneFindTheLogoThroughTheServerAndItsRowLetsANewHunterResurrectIt() {
        // the corners go up to the account server only for a signed-in user
        AccountViewModelTest().register(ViewModelProvider(activity).get(MainViewModel::class.java), "ann", "secret9")
        feedUntil("the logo's discovery", true, 120000) { PlayerActivity.logoMatchActive }
        assertEquals(1, activity.logoHuntService.quadrantFound[channel])
        val dao = activity.logoDatabase.getMyLogoDao()
        fun rows() = runBlocking(Dispatchers.IO) { dao.findByName(channel) }
        // the visual master saves the row right after it reports the logo
        assertTrue(AppStarter.runMainLooperUntil(15000) { rows().isNotEmpty() })
        assertEquals(1, rows().single().corner)
        // a start some minutes later brings the brigade back from the row without a hunt
        runBlocking(Dispatchers.IO) {
            dao.updateLastAccessed(System.currentTimeMillis() - 600_000, channel)
            val next = LogoDiscoveryHunterService(null, activity.hunterMasterListener).apply { setLogoDao(dao) }
            assertTrue(next.isLogoDiscovered(frame(true), channel, 0L, true, false, 0))
            assertEquals(1, next.quadrantFound[channel])
        }
    }

    @Test
    fun aCornerThePlayerPicksIsTheOnlyOneTheHuntStartsOverOn() {
        lockOnTheSavedLogo()
        // the channel in view names the room, as the menu's overlay does
        PlayerActivity.movementMenu.listener.showChannelOverlay(channel, 0, true, false, false)
        // the hardware/software dialog's corner choice: bottom right
        PlayerDialogClickListener(activity, 0).onClick(android.app.AlertDialog.Builder(activity).create(), DialogInterface.BUTTON_NEUTRAL)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.bottomRightButton).performClick()
        val hunter = activity.logoHuntService
        feedUntil("a new hunt", true) { hunter.quadrantFound[channel] == null && hunter.isTheBrigadeAlreadyLoadedInMemory(channel) }
        assertEquals(listOf(true, true, true, false), hunter.quadrantBad[channel]!!.toList())
    }

    private fun muted() = PlayerActivity.secondPlayer.volume == 0f && activity.adMuted

    @Test
    fun theLogoGoneIsAnAdvertThatMutesAndItsReturnEndsIt() {
        lockOnTheSavedLogo()
        feedUntil("the advert", false) { muted() && PlayerActivity.advertActive }
        assertTrue(PlayerActivity.isSearching)
        // counted for the account server, through the activity's view model
        val app = activity.application as TreePlayer
        val local = (app.generatedComponent() as `DaggerTreePlayer_HiltComponents_SingletonC$SingletonCImpl`).localServiceProvider.get()
        assertTrue(AppStarter.runMainLooperUntil(3000) { runBlocking { local.getUserRun() } == "1" })
        // the advert's timer is 145 s: the sound comes back because the logo does
        feedUntil("the advert's end", true) { !muted() && !PlayerActivity.advertActive }
        assertTrue(!PlayerActivity.isSearching)
    }

    private fun toastShown(text: String) = ShadowToast.shownToastCount() > 0 && ShadowToast.showedToast(text)

    @Test
    fun withLogoInfractionsAnAdvertsCornerLogoLearnedOnceIsRecognisedInTheNextAdvert() {
        // the advert's corner goes up to the account server as the logo's corners do, for a signed-in user
        AccountViewModelTest().register(ViewModelProvider(activity).get(MainViewModel::class.java), "ann", "secret9")
        lockOnTheSavedLogo()
        feedUntil("the advert's logo learned", false, 120000, true) { toastShown("DISCOVERED AN INFRACTION ") }
        assertTrue(toastShown("IT'S A TUMOR"))
        feedUntil("the advert's end", true) { !PlayerActivity.advertActive }
        ShadowToast.reset()
        feedUntil("the next advert's logo recognised", false, 60000, true) { toastShown("INFRACTION DETECTED") }
        // by the set the first advert left, not one learned anew
        assertTrue(!toastShown("DISCOVERED AN INFRACTION "))
    }
}
