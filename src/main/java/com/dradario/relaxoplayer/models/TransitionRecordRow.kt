/*
 * Records one transition event as two ages plus perspective, trigger and prior state. It is not a
 * data class, so the hand-written toString, equals and hashCode supply value semantics over every
 * property, transitionClass included. Rows with equal fields compare equal and hash alike, so they
 * collapse as duplicates in sets and map keys.
 */
package com.dradario.relaxoplayer.models

class TransitionRecordRow(
    val absoluteStreamAge: Int,
    val absoluteTransitionAge: Int,
    val perspective: TransitionPerspective,
    val triggerType: TransitionTrigger,
    val whileStateWas: TransitionPoint
) {
    /**
     * Fills perspective with TransitionPerspective.SYSTEM for callers that omit it.
     */
    constructor(absoluteStreamAge: Int, absoluteTransitionAge: Int, triggerType: TransitionTrigger, whileStateWas: TransitionPoint) :
        this(absoluteStreamAge, absoluteTransitionAge, TransitionPerspective.SYSTEM, triggerType, whileStateWas)

    /**
     * A body property, not a constructor parameter: every row holds UNPROCESSED, so it
     * never differs between rows.
     */
    val transitionClass: TransitionClassifier? = TransitionClassifier.UNPROCESSED

    override fun toString():String{
        return "TransitionRecordRow(absoluteStreamAge=$absoluteStreamAge, absoluteTransitionAge=$absoluteTransitionAge, " +
                "perspective=$perspective, triggerType=$triggerType, whileStateWas=$whileStateWas, transitionClass=$transitionClass)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TransitionRecordRow) return false

        if (absoluteStreamAge != other.absoluteStreamAge) return false
        if (absoluteTransitionAge != other.absoluteTransitionAge) return false
        if (perspective != other.perspective) return false
        if (triggerType != other.triggerType) return false
        if (whileStateWas != other.whileStateWas) return false
        if (transitionClass != other.transitionClass) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines fields with the usual 31 multiplier; Int arithmetic wraps on overflow, which
        // hashing tolerates.
        var result = absoluteStreamAge.hashCode()
        result = 31 * result + absoluteTransitionAge.hashCode()
        result = 31 * result + perspective.hashCode()
        result = 31 * result + triggerType.hashCode()
        result = 31 * result + whileStateWas.hashCode()
        // transitionClass is nullable; Kotlin's Any?.hashCode() yields 0 for null, so this call
        // does not throw.
        result = 31 * result + transitionClass.hashCode()
        return result
    }
}
