/*
 * Room DAO for the my_logos table: lookups by name or by name plus exact scale, an upsert, a
 * scale-scoped delete, and a timestamp update for every row with a name.
 */
package com.dradario.relaxoplayer.logoroomdb

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.TypeConverters

@Dao
@TypeConverters(Converters::class)
interface MyLogoDao {
    @Query("SELECT * FROM my_logos WHERE name = :name ORDER BY lastAccessed")
    fun findByName(name: String): ArrayList<MyLogoEnt>

    /**
     * The CASE makes one descending sort key: rows created after pointInPast sort by dateCreated,
     * older rows by satisfiedCount. With pointInPast 100, a row created at 150 sorts by 150, ahead
     * of an older row with count 3. Scales must equal the stored REAL values exactly.
     */
    @Query("""
        SELECT * FROM my_logos WHERE name = :name AND scaleX = :scaleX AND scaleY = :scaleY
        ORDER BY CASE
            WHEN dateCreated > :pointInPast THEN dateCreated
            ELSE satisfiedCount
        END DESC;
    """)
    fun findRecentByNameAndScale(name: String, scaleX: Float, scaleY: Float, pointInPast: Long): ArrayList<MyLogoEnt>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(logo: MyLogoEnt)

    @Query("DELETE FROM my_logos WHERE name = :name AND scaleX = :scaleX AND scaleY = :scaleY")
    fun deleteByNameAndScale(name: String, scaleX: Float, scaleY: Float)

    @Query("UPDATE my_logos SET lastAccessed = :now WHERE name = :name")
    fun updateLastAccessed(now: Long, name: String)
}
