/*
 * A single-value enum whose only value is INACTIVE.
 */
package com.dradario.relaxoplayer.models

enum class GentleReturnPlayingSound { INACTIVE }
