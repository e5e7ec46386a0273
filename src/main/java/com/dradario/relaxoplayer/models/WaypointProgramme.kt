/*
 * Data holder for a programme URL and optional timings; programmeId and stop stay mutable.
 */
package com.dradario.relaxoplayer.models

data class WaypointProgramme(
    var programmeId: String?,
    val url: String,
    val programmeName: String?,

    val start: Long?,
    var stop: Long?,
    val through: Int?,
    val remaining: Int?
)
