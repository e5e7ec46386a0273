/*
 * Four transition points: BEGIN, NORMAL, OVER and RETROBEGIN.
 */
package com.dradario.relaxoplayer.models

enum class TransitionPoint { BEGIN, NORMAL, OVER, RETROBEGIN }
