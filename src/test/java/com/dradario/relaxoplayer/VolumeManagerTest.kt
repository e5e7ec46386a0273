package com.dradario.relaxoplayer

import actor.proto.requestAwait
import actor.proto.send
import android.view.KeyEvent
import com.dradario.relaxoplayer.actors.HardFinish
import com.dradario.relaxoplayer.actors.JustAdData
import com.dradario.relaxoplayer.actors.Triggered
import com.dradario.relaxoplayer.actors.UpdateTimerLength
import com.dradario.relaxoplayer.models.TransitionSummaryTotal
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import timber.log.Timber

/**
 * The advert mute from the start: the volume keys and the detection engine's Triggered go to the
 * volume manager, which mutes the playing channel and brings it back; the transition manager
 * counts the transitions for JustAdData.
 */
@RunWith(RobolectricTestRunner::class)
class VolumeManagerTest {
    private lateinit var activity: PlayerActivity

    @Before
    fun launch() {
        activity = AppStarter.launch().get() as PlayerActivity
        PlayerActivity.offPiste = false
    }

    @After
    fun finish() {
        activity.finish()
    }

    private fun keys(vararg codes: Int) = codes.forEach {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
    }

    private fun muted() = PlayerActivity.secondPlayer.volume == 0f && activity.adMuted

    // runs the main looper (where the volume changes land) until the condition holds
    private fun waitFor(what: String, seconds: Int, condition: () -> Boolean): Long {
        val start = System.currentTimeMillis()
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() - start < seconds * 1000L)
            AppStarter.runMainLooper(50)
        }
        return System.currentTimeMillis() - start
    }

    private val down = KeyEvent.KEYCODE_VOLUME_DOWN
    private val up = KeyEvent.KEYCODE_VOLUME_UP

    @Test
    fun downDownUpMutesForTheTimerLengthAndTheSoundComesBackAfter() {
        PlayerActivity.secondaryActorPid.send(UpdateTimerLength(1500))
        keys(down, down, up)
        waitFor("the manual mute", 3) { muted() && PlayerActivity.advertActive }
        // the timer's 1.5 s, then the opt-in mode's gentle 6 s before the sound returns
        val mutedFor = waitFor("the sound back", 12) { !muted() && PlayerActivity.secondPlayer.volume == 1f }
        assertTrue("back after $mutedFor ms", mutedFor >= 1500)
        assertTrue(!PlayerActivity.advertActive)
    }

    @Test
    fun upDuringTheMuteEscapesAtOnce() {
        keys(down, down, up)
        waitFor("the manual mute", 3) { muted() }
        keys(up)
        // the timer is 145 s long: the sound is back well before
        waitFor("the escape", 2) { !muted() && PlayerActivity.secondPlayer.volume == 1f }
        assertTrue(activity.advertEverEscaped)
    }

    @Test
    fun downDuringTheMuteExtendsIt() {
        PlayerActivity.secondaryActorPid.send(UpdateTimerLength(1500))
        keys(down, down, up)
        waitFor("the manual mute", 3) { muted() }
        keys(down)
        waitFor("the extension", 3) { ShadowToast.getTextOfLatestToast() == "Extending Mute" }
        // past the 1.5 s timer and its 6 s gentle return the channel is still muted (45 s more)
        AppStarter.runMainLooper(9000)
        assertTrue(muted())
    }

    @Test
    fun aTriggeredAdvertMutesAndItsEndUnmutesWithATransitionRecord() {
        val failures = mutableListOf<String>()
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                if (message.startsWith("actor failed")) failures.add(message)
            }
        })
        for (advert in 1..2) {
            // what the detection engine sends when the channel's logo is gone, and when it is back
            for (pid in listOf(PlayerActivity.secondaryActorPid, PlayerActivity.primaryActorPid)) pid.send(Triggered(3, 60000, ""))
            waitFor("advert $advert's mute", 3) { muted() && PlayerActivity.advertActive }
            Thread.sleep(1500)
            for (pid in listOf(PlayerActivity.secondaryActorPid, PlayerActivity.primaryActorPid)) pid.send(HardFinish(false))
            waitFor("the sound back", 3) { !muted() && PlayerActivity.secondPlayer.volume == 1f }
            // the advert's length counts down on its label, from the main thread
            waitFor("the advert's time on its label", 3) { activity.adBlockedText.text.matches(Regex("\\d+s")) }
            AppStarter.runMainLooper(1000)
            assertEquals(listOf<String>(), failures)
        }
        Timber.uprootAll()
        // the second began while the first was finishing: one transition, taken up again
        val summary = runBlocking { requestAwait<TransitionSummaryTotal>(PlayerActivity.primaryActorPid, JustAdData()) }
        assertEquals(TransitionSummaryTotal(1, 0, 0), summary)
    }
}
