/*
 * Only one transition perspective value is declared: SYSTEM.
 */
package com.dradario.relaxoplayer.models

enum class TransitionPerspective { SYSTEM }
