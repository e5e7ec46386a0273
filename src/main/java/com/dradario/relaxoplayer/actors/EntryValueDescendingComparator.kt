/*
 * Orders map entries by their Long value, largest first, for sorting.
 */
package com.dradario.relaxoplayer.actors

class EntryValueDescendingComparator<T> : Comparator<Map.Entry<T, Long>> {
    override fun compare(a: Map.Entry<T, Long>, b: Map.Entry<T, Long>): Int {
        return compareValues(b.value, a.value)
    }
}
