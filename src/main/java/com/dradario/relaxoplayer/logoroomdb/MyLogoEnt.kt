package com.dradario.relaxoplayer.logoroomdb

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

/**
 * Queries use the column names, not the property names, so substitutes is otherCorners and
 * primariness is primaryGrab. An id of 0 on insert lets autoGenerate assign one. logoCoords is
 * stored as comma-separated text through Converters.
 */
@Entity(tableName = "my_logos")
data class MyLogoEnt(
        // tracking fields:
        @PrimaryKey(autoGenerate = true) var id: Int,
        @ColumnInfo(name = "name") val name: String,

        // known fields:
        @ColumnInfo(name = "corner") var corner: Int,
        @ColumnInfo(name = "otherCorners") var substitutes: Int,
        @ColumnInfo(name = "primaryGrab") var primariness: Int,
        @ColumnInfo(name = "satisfiedCount") val satisfiedCount: Int,
        @ColumnInfo(name = "shakinessCount") val shakinessCount: Int,
        @ColumnInfo(name = "dateCreated") var date: Long,
        @ColumnInfo(name = "lastAccessed") val lastAccessed: Long,
        @ColumnInfo(name = "expiry") val expiresOn: Long,
        @ColumnInfo(name = "threshhold") val thresh: Int,
        @ColumnInfo(name = "width") val width: Int,
        @ColumnInfo(name = "qualityBps") val qualityBps: Int,

        // image data - can be null:
        @ColumnInfo(name = "image") var image: ByteArray?,
        @ColumnInfo(name = "imageHash") var imageHash: String?,

        // coords:
        @ColumnInfo(name = "logoCoords") @TypeConverters(Converters::class) var logoCoords: IntArray?,

        // video resolution (coords*scale to reapply in different resolution):
        @ColumnInfo(name = "scaleX") val videoScaleX: Float,
        @ColumnInfo(name = "scaleY") val videoScaleY: Float
)
