/*
 * Immutable data class of three Ints, with generated equality, copy and component functions.
 */
package com.dradario.relaxoplayer.models

data class TransitionSummaryTotal (
    val autoCount: Int,
    val manualCount: Int,
    val minsToday: Int
)
