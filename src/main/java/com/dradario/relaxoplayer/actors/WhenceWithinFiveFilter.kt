/*
 * Predicate that accepts a whence up to five above the entry's whence, e.g. entry 10 accepts 15.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.Movement

class WhenceWithinFiveFilter(
    private val entry: Movement.MovementEntry
) : (Float) -> Boolean {
    override fun invoke(whence: Float): Boolean = whence <= entry.whence + 5
}
