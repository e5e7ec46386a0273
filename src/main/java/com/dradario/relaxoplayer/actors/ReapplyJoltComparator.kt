/*
 * Orders movement actuals by ascending start time, so sorting puts the earliest start first.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.Movement
import java.util.Comparator

class ReapplyJoltComparator : Comparator<Movement.MovementActual> {
    override fun compare(o1: Movement.MovementActual, o2: Movement.MovementActual): Int =
        o1.start.compareTo(o2.start)
}
