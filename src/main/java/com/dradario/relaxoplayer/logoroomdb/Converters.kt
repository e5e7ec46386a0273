/*
 * Room type converters map an IntArray to comma-joined text and back, e.g. [3, 7] to "3,7"; empty
 * text gives an empty array, and null stays null.
 */
package com.dradario.relaxoplayer.logoroomdb

import androidx.room.TypeConverter

object Converters {
    @TypeConverter
    @JvmStatic
    fun toIntArray(s: String?): IntArray? {
        if (s != null && s.isEmpty()) return IntArray(0)
        return s?.split(",")?.map { it.toInt() }?.toIntArray()
    }

    @TypeConverter
    @JvmStatic
    fun toCsvString(values: IntArray?): String? {
        return values?.joinToString(separator = ",")
    }
}
