package com.dradario.relaxoplayer.models

/**
 * Only ID and stop can change after construction; changing them also changes equals and hashCode.
 */
data class WaypointProgramme(
    var ID: String?,
    val Url: String,
    val ProgrammeName: String?,

    val start: Long?,
    var stop: Long?,
    val through: Int?,
    val remaining: Int?
)
