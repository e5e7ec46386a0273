/*
 * Orders name-to-timestamp entries newest first by comparing the second entry's value with the
 * first's.
 */
package com.dradario.relaxoplayer.actors

import java.util.Comparator

class RecentsDescendingComparator : Comparator<MutableMap.MutableEntry<String, Long>> {
    override fun compare(o1: MutableMap.MutableEntry<String, Long>, o2: MutableMap.MutableEntry<String, Long>): Int =
        o2.value.compareTo(o1.value)
}
