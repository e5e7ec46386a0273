/*
 * Volume presses: UP, DOWN, MUTE, and a separate VERIFIEDMUTE.
 */
package com.dradario.relaxoplayer.models

enum class VolumePress { UP, DOWN, MUTE, VERIFIEDMUTE }
