/*
 * Orders movement entries by ascending whence, so sorting puts the earliest whence first.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.Movement
import java.util.Comparator

class IntermixWhenceComparator : Comparator<Movement.MovementEntry> {
    override fun compare(o1: Movement.MovementEntry, o2: Movement.MovementEntry): Int =
        o1.whence.compareTo(o2.whence)
}
