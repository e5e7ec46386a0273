/*
 * Orders pairs by their Long second element, largest first, for sorting.
 */
package com.dradario.relaxoplayer.actors

class PairValueDescendingComparator<T> : Comparator<Pair<T, Long>> {
    override fun compare(a: Pair<T, Long>, b: Pair<T, Long>): Int {
        return compareValues(b.second, a.second)
    }
}
