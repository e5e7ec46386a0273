/*
 * Each invoke builds a new QuadrantMinion from the stored name and index.
 */
package com.dradario.relaxoplayer.actors

class CreateBrigadeFromChannelProp1(val name: String, val index: Int): (() -> QuadrantMinion)
{
    override fun invoke(): QuadrantMinion
    {
        return QuadrantMinion(name, index)
    }
}
