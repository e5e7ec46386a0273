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
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

    @Test
    fun aSavedLogoRowLetsANewHunterResurrectTheBrigade() = runBlocking {
        val activity = AppStarter.launch().get() as PlayerActivity
        val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), MyLogoDatabase::class.java)
            .allowMainThreadQueries().build()
        val hunter = LogoDiscoveryHunterService(null, activity.hunterMasterListener).apply { setLogoDao(db.getMyLogoDao()) }

        // the first frame spawns the channel's four corner minions, which take their corner in
        assertFalse(hunter.isLogoDiscovered(frame(1), "news", 0L, true, false, 0))
        assertTrue(hunter.isTheBrigadeAlreadyLoadedInMemory("news"))
        hunter.markDiscoveryIdle()
        // the corner discovery settled on (top-right)
        hunter.quadrantFound["news"] = 1

        val hourAgo = System.currentTimeMillis() - 3_600_000
        val row = MyLogoEnt(0, "news", -1, 0, 1, 1, 0, hourAgo, hourAgo, 0, 180, 160, 0, null, null, null,
            PlayerActivity.playerView.scaleX, PlayerActivity.playerView.scaleY)
        assertTrue("the logo row is saved", hunter.myDBsaveThisPrimaryLogo(row, true))
        val saved = db.getMyLogoDao().findByName("news").single()
        assertEquals(1, saved.corner)
        assertNotNull(saved.image)

        // a new hunter (a restart) brings the brigade back from the row without a hunt
        val next = LogoDiscoveryHunterService(null, activity.hunterMasterListener).apply { setLogoDao(db.getMyLogoDao()) }
        assertTrue(next.isLogoDiscovered(frame(2), "news", 0L, true, false, 0))
        assertEquals(1, next.quadrantFound["news"])
        assertEquals(180, next.getThresholdForChannel("news"))
        assertTrue(next.isTheBrigadeAlreadyLoadedInMemory("news"))
        db.close()
    }
}
