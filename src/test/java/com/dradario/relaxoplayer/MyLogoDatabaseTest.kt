/*
 * Runs the logo database's DAO against an in-memory Room database on the Robolectric application.
 * It inserts four rows and checks lookup by name, the recent-by-name-and-scale query, and delete
 * by name and scale. allowMainThreadQueries lets the DAO run on the test thread.
 */
package com.dradario.relaxoplayer

import androidx.room.Room
import com.dradario.relaxoplayer.logoroomdb.MyLogoDatabase
import com.dradario.relaxoplayer.logoroomdb.MyLogoEnt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The hand-written Room classes of the logo database: rows go in and come back by name and scale. */
@RunWith(RobolectricTestRunner::class)
class MyLogoDatabaseTest {
    /**
     * Only name, creation time, satisfied count and scale vary between rows. created fills two
     * fields and scale fills both axes; the array fields give values to compare after a round
     * trip.
     */
    private fun logo(name: String, created: Long, satisfied: Int, scale: Float) = MyLogoEnt(0, name, 1, 2, 0,
        satisfied, 0, created, created, 0, 40, 64, 0, byteArrayOf(1, 2), "hash", intArrayOf(3, 4, 5, 6), scale, scale)

    @Test
    fun storesLogosAndFindsThemByNameAndScale() {
        val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), MyLogoDatabase::class.java)
            .allowMainThreadQueries().build()
        val dao = db.getMyLogoDao()
        dao.insert(logo("news", 100, 9, 1f))
        dao.insert(logo("news", 300, 1, 1f))
        dao.insert(logo("news", 200, 5, 2f))
        dao.insert(logo("films", 50, 0, 1f))

        assertEquals(3, dao.findByName("news").size)
        // created after 250: sorted by creation time; older ones by how often they satisfied
        val recent = dao.findRecentByNameAndScale("news", 1f, 1f, 250)
        assertEquals(listOf(300L, 100L), recent.map { it.dateCreated })
        assertArrayEquals(intArrayOf(3, 4, 5, 6), recent[0].logoCoords)

        // Removes both scale-1 "news" rows, leaving only the 2f one; the "films" row is untouched.
        dao.deleteByNameAndScale("news", 1f, 1f)
        assertEquals(listOf(2f), dao.findByName("news").map { it.scaleX })
        db.close()
    }
}
