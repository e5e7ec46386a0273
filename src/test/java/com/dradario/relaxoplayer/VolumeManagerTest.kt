package com.dradario.relaxoplayer

import actor.proto.fromProducer
import actor.proto.send
import actor.proto.spawn
import actor.proto.stop
import android.app.Application
import android.os.Handler
import android.os.Looper
import com.dradario.relaxoplayer.actors.UpdateVol
import com.dradario.relaxoplayer.actors.VolumeManager
import com.dradario.relaxoplayer.models.VolumePress
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The volume keys' DOWN-DOWN-UP mutes through the VolumeManager actor; UP during the mute ends it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VolumeManagerTest {
    private lateinit var activity: PlayerActivity

    @Before
    fun launch() {
        // Only the activity's fields that the volume listener reaches are needed, not its players
        // and views: the handler that onCreate would make, for the duration and toast tasks.
        activity = Robolectric.buildActivity(PlayerActivity::class.java).get()
        activity.handler = Handler(Looper.getMainLooper())
        PlayerActivity.offPiste = false
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 3000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            Thread.sleep(20)
        }
    }

    @Test
    fun downDownUpMutesAndUpDuringTheMuteBringsTheSoundBack() {
        val listener = PlayerActivity.VolumeManagerListener(activity)
        val volumeManager = spawn(fromProducer { VolumeManager(System.currentTimeMillis(), listener) })

        // Three downs in a row are no pattern: the log resets and nothing is muted.
        listOf(VolumePress.DOWN, VolumePress.DOWN, VolumePress.DOWN).forEach { volumeManager.send(UpdateVol(it)) }
        Thread.sleep(300)
        assertFalse(activity.adMuted)

        listOf(VolumePress.DOWN, VolumePress.DOWN, VolumePress.UP).forEach { volumeManager.send(UpdateVol(it)) }
        waitFor("the manual mute") { activity.adMuted && PlayerActivity.advertActive }

        volumeManager.send(UpdateVol(VolumePress.UP))
        waitFor("the escape") { !activity.adMuted && !PlayerActivity.advertActive && activity.advertEverEscaped }

        // Back to no active transition: the pattern mutes again.
        listOf(VolumePress.DOWN, VolumePress.DOWN, VolumePress.UP).forEach { volumeManager.send(UpdateVol(it)) }
        waitFor("the second mute") { activity.adMuted }

        volumeManager.stop()
    }
}
