/*
 * Accepts a movement whose start is at or below the fixed threshold, so a start equal to the
 * threshold also matches.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.Movement

class JoltPopPredicate(private val threshold: Long) : (Movement.MovementActual) -> Boolean {
    override fun invoke(actual: Movement.MovementActual): Boolean {
        return actual.start <= threshold
    }
}
