/*
 * Serializable named chunk of raw image bytes, with corner, scale and resolution values stored as
 * strings.
 */
package com.dradario.relaxoplayer.models

import kotlinx.serialization.Serializable

/**
 * Scale and resolution fields default to null, and forceTimeoutPowEnd defaults to 20000 when
 * omitted.
 */
@Serializable
data class WindyChunk(
    val name: String,

    val images: List<ByteArray>,

    val corners: String,
    val cornersCount: String,
    val procCornersCount: String,
    val cornerIsSmall: String,

    val scaleX: String? = null,
    val scaleY: String? = null,

    val resolutionH: String? = null,
    val resolutionW: String? = null,

    val forceTimeoutPowEnd: Long = 20_000L,
)
