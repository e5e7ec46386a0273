/*
 * Supplies a new QuadrantMinionRelease, built from the fixed label and slot, on each invocation.
 */
package com.dradario.relaxoplayer.actors

class QuadrantMinionReleaseFactory(private val label: String, private val slot: Int) : () -> Any {
    override fun invoke(): Any = QuadrantMinionRelease(label, slot)
}
