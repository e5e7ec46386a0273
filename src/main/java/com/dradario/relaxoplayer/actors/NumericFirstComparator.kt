/*
 * Orders map entries by value, with all-digit values first in numeric order and other values after
 * them in string order.
 */
package com.dradario.relaxoplayer.actors

import java.math.BigInteger
import java.util.Comparator

class NumericFirstComparator : Comparator<MutableMap.MutableEntry<String, String>> {
    override fun compare(
        o1: MutableMap.MutableEntry<String, String>,
        o2: MutableMap.MutableEntry<String, String>
    ): Int {
        val name1 = o1.value
        val name2 = o2.value
        return when {
            // BigInteger handles digit strings of any length, so "9" sorts before "10"; an empty
            // value is not all digits and sorts as text.
            name1.matches("\\d+".toRegex()) && name2.matches("\\d+".toRegex()) ->
                BigInteger(name1).compareTo(BigInteger(name2))
            name1.matches("\\d+".toRegex()) -> -1
            name2.matches("\\d+".toRegex()) -> 1
            else -> name1.compareTo(name2)
        }
    }
}
