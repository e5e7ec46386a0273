/*
 * Room database at schema version 2, holding the my_logos entity and exposing its DAO.
 */
package com.dradario.relaxoplayer.logoroomdb

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [MyLogoEnt::class], version = 2)
@TypeConverters(Converters::class)
abstract class MyLogoDatabase : RoomDatabase() {
    abstract fun getMyLogoDao(): MyLogoDao
}
