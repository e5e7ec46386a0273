/*
 * Supplies a new QuadrantMinion, built from the fixed label and slot, on each invocation.
 */
package com.dradario.relaxoplayer.actors

class QuadrantMinionFactory(private val label: String, private val slot: Int) : () -> Any {
    override fun invoke(): Any = QuadrantMinion(label, slot)
}
