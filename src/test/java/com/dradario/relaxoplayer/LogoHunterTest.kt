package com.dradario.relaxoplayer

import android.graphics.Bitmap
import android.graphics.Color
import androidx.room.Room
import com.dradario.relaxoplayer.actors.LogoDiscoveryHunterService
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
}
