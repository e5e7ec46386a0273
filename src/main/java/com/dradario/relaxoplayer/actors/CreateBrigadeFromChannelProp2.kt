/*
 * Each invoke builds a new QuadrantMinionRelease from the stored name and index.
 */
package com.dradario.relaxoplayer.actors

class CreateBrigadeFromChannelProp2(val name: String, val index: Int): (() -> QuadrantMinionRelease)
{
    override fun invoke(): QuadrantMinionRelease
    {
        return QuadrantMinionRelease(name, index)
    }
}
