package com.dradario.relaxoplayer.logoroomdb

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

/**
 * Properties carry the column names and are plain fields for the generated DAO. An id of 0 on
 * insert lets autoGenerate assign one. logoCoords is stored as comma-separated text through
 * Converters.
 */
@Entity(tableName = "my_logos")
data class MyLogoEnt(
        // tracking fields:
        @PrimaryKey(autoGenerate = true) @JvmField var id: Int,
        @ColumnInfo(name = "name") @JvmField val name: String,

        // known fields:
        @ColumnInfo(name = "corner") @JvmField var corner: Int,
        @ColumnInfo(name = "otherCorners") @JvmField var otherCorners: Int,
        @ColumnInfo(name = "primaryGrab") @JvmField var primaryGrab: Int,
        @ColumnInfo(name = "satisfiedCount") @JvmField val satisfiedCount: Int,
        @ColumnInfo(name = "shakinessCount") @JvmField val shakinessCount: Int,
        @ColumnInfo(name = "dateCreated") @JvmField var dateCreated: Long,
        @ColumnInfo(name = "lastAccessed") @JvmField val lastAccessed: Long,
        @ColumnInfo(name = "expiry") @JvmField val expiry: Long,
        @ColumnInfo(name = "threshhold") @JvmField val threshhold: Int,
        @ColumnInfo(name = "width") @JvmField val width: Int,
        @ColumnInfo(name = "qualityBps") @JvmField val qualityBps: Int,

        // image data - can be null:
        @ColumnInfo(name = "image") @JvmField var image: ByteArray?,
        @ColumnInfo(name = "imageHash") @JvmField var imageHash: String?,

        // coords:
        @ColumnInfo(name = "logoCoords") @TypeConverters(Converters::class) @JvmField var logoCoords: IntArray?,

        // video resolution (coords*scale to reapply in different resolution):
        @ColumnInfo(name = "scaleX") @JvmField val scaleX: Float,
        @ColumnInfo(name = "scaleY") @JvmField val scaleY: Float
)
