/*
 * Only one transition classifier value is declared: UNPROCESSED.
 */
package com.dradario.relaxoplayer.models

enum class TransitionClassifier { UNPROCESSED }
