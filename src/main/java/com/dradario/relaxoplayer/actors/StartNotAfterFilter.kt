/*
 * Predicate that is true for movements starting at or before the fixed limit, inclusive, as
 * JoltSoonCollector uses with removeIf.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.Movement

class StartNotAfterFilter(
    private val limit: Long
) : (Movement.MovementActual) -> Boolean {
    override fun invoke(actual: Movement.MovementActual): Boolean = actual.start <= limit
}
