package com.dradario.relaxoplayer

import android.graphics.Bitmap
import android.graphics.Color
import androidx.room.Room
import com.dradario.relaxoplayer.actors.FirstMatsGatherRequest
import com.dradario.relaxoplayer.actors.LogoDiscoveryHunterService
import com.dradario.relaxoplayer.actors.SecondMatsGatherRequest
import com.dradario.relaxoplayer.actors.ThirdMatsGatherRequest
import com.dradario.relaxoplayer.actors.uploadLogoChunks
import com.dradario.relaxoplayer.models.MinionSpitsBack
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.bytedeco.opencv.global.opencv_core.CV_8UC1
import org.bytedeco.opencv.global.opencv_core.CV_8UC3
import org.bytedeco.opencv.global.opencv_imgproc
import org.bytedeco.opencv.opencv_core.Mat
import org.bytedeco.opencv.opencv_core.Point
import org.bytedeco.opencv.opencv_core.Scalar
import com.dradario.relaxoplayer.logoroomdb.MyLogoDatabase
import com.dradario.relaxoplayer.logoroomdb.MyLogoEnt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import kotlin.random.Random

/** The logo hunter as the engine uses it: frames in, the corner's logo saved to Room and resurrected. */
@RunWith(RobolectricTestRunner::class)
// legacy bitmaps: Robolectric has no native graphics for Linux on Arm
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class LogoHunterTest {
    /** A dark, changing picture with a steady white logo in the top-right corner. */
    private fun frame(seed: Int): Bitmap {
        val random = Random(seed)
        val bitmap = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(480 * 270) { val v = random.nextInt(90); Color.rgb(v, v / 2, 90 - v) }
        for (y in 20..50) for (x in 400..450) pixels[y * 480 + x] = Color.WHITE
        bitmap.setPixels(pixels, 0, 480, 0, 0, 480, 270)
        return bitmap
    }

    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), MyLogoDatabase::class.java)
        .allowMainThreadQueries().build()

    /**
     * A hunter takes a frame, settles on the top-right corner and saves its logo row, last used at [accessed];
     * returns a new hunter, as a restart would make.
     */
    private fun saveLogoAndRestart(accessed: Long): LogoDiscoveryHunterService = runBlocking {
        val activity = AppStarter.launch().get() as PlayerActivity
        fun newHunter() = LogoDiscoveryHunterService(null, activity.hunterMasterListener).apply { setLogoDao(db.getMyLogoDao()) }
        val hunter = newHunter()
        // the first frame spawns the channel's four corner minions, which take their corner in
        assertFalse(hunter.isLogoDiscovered(frame(1), "news", 0L, true, false, 0))
        assertTrue(hunter.isTheBrigadeAlreadyLoadedInMemory("news"))
        hunter.markDiscoveryIdle()
        // the corner discovery settled on (top-right)
        hunter.quadrantFound["news"] = 1
        val row = MyLogoEnt(0, "news", -1, 0, 1, 1, 0, accessed, accessed, 0, 180, 160, 0, null, null, null,
            PlayerActivity.playerView.scaleX, PlayerActivity.playerView.scaleY)
        assertTrue("the logo row is saved", hunter.myDBsaveThisPrimaryLogo(row, true))
        val saved = db.getMyLogoDao().findByName("news").single()
        assertEquals(1, saved.corner)
        assertNotNull(saved.image)
        newHunter()
    }

    @Test
    fun aSavedLogoRowLetsANewHunterResurrectTheBrigade() = runBlocking {
        val next = saveLogoAndRestart(System.currentTimeMillis() - 3_600_000)

        // a new hunter (a restart) brings the brigade back from the row without a hunt
        assertTrue(next.isLogoDiscovered(frame(2), "news", 0L, true, false, 0))
        assertEquals(1, next.quadrantFound["news"])
        assertEquals(180, next.getThresholdForChannel("news"))
        assertTrue(next.isTheBrigadeAlreadyLoadedInMemory("news"))
        db.close()
    }

    @Test
    fun aRowUsedInTheLastMinutesIsNotResurrectedAndTheHuntStartsOver() = runBlocking {
        val next = saveLogoAndRestart(System.currentTimeMillis() - 60_000)
        assertFalse(next.isLogoDiscovered(frame(2), "news", 0L, true, false, 0))
        assertEquals(null, next.quadrantFound["news"])
        // a fresh brigade hunts instead
        assertTrue(next.isTheBrigadeAlreadyLoadedInMemory("news"))
        db.close()
    }

    private fun <T> ref(value: T) = Ref.ObjectRef<T>().apply { element = value }

    private fun corner(type: Int) = Mat(90, 160, type, Scalar(30.0, 30.0, 30.0, 0.0)).also {
        opencv_imgproc.rectangle(it, Point(100, 20), Point(140, 50), Scalar(230.0, 230.0, 230.0, 0.0), -1, 8, 0)
    }

    @Test
    fun theCornersGoUpInChunksThroughTheViewModelAndComeBackToTheMinions() = runBlocking {
        val accounts = AccountViewModelTest().apply { setUp() }
        val vm = accounts.newViewModel()
        accounts.register(vm, "hal", "secret9")
        val activity = AppStarter.launch().get() as PlayerActivity
        val hunter = LogoDiscoveryHunterService(vm, activity.hunterMasterListener)
        PlayerActivity.logoResurrected = false

        // a frame starts the brigade; each minion holds its corner's first template
        hunter.isLogoDiscovered(frame(3), "news", 0L, true, false, 0)
        val pids = hunter.createBrigadeFromChannel("news")!!
        val gray = corner(CV_8UC1)
        val color = corner(CV_8UC3)
        val brightness = ref(intArrayOf(40, 40, 40, 40))
        val points = ref(intArrayOf(-1, -1, -1, -1))
        coroutineScope {
            @Suppress("UNCHECKED_CAST")
            val gathered = listOf(
                async { FirstMatsGatherRequest(pids, gray, color, brightness, 3000).request() },
                async { SecondMatsGatherRequest(pids, gray, color, brightness, 3000).request() },
                async { ThirdMatsGatherRequest(pids, gray, color, brightness, 3000).request() },
            ) as List<Deferred<CompletableFuture<MinionSpitsBack>>>
            uploadLogoChunks(gathered, ref(emptyList()), ref(mutableListOf()), ref(mutableListOf()), false, mutableListOf(),
                ref(mutableListOf()), ref(mutableListOf()), hunter, "news", frame(3), 0L, Ref.BooleanRef(), ref(emptyList()),
                null, null, pids, gray, color, ref(intArrayOf(0, 0, 0, 0)), Ref.BooleanRef(), 3000L,
                gray, color, gray, color, gray, color, points)
        }

        // the server answered with processed images, and every minion scored its pushed corner
        assertTrue(PlayerActivity.logoResurrected)
        assertTrue(points.element.contentToString(), points.element.none { it == -1 })
        accounts.tearDown()
    }
}
