/*
 * Three byte arrays held together in a data class that kotlinx.serialization can encode.
 */
package com.dradario.relaxoplayer.models

import kotlinx.serialization.Serializable

@Serializable
data class ImageTriple(val edge: ByteArray, val template: ByteArray, val blasted: ByteArray)
