/*
 * Keeps windy's locals and progress between suspensions, and sends each resume back into
 * QuadrantMinion.windy with this object as its continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dradario.relaxoplayer.actors

import actor.proto.Context
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import org.bytedeco.opencv.opencv_core.Mat

// Continuation of windy; holds its locals while it is suspended.
internal class WindyContinuation(
    private val minion: QuadrantMinion,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    lateinit var input: Any
    lateinit var actorContext: Context
    lateinit var frame: Mat
    lateinit var gray: Mat
    lateinit var mask: Mat
    lateinit var edges: Mat
    lateinit var output: Mat
    lateinit var temp: Mat
    var rows: Int = 0
    var done: Boolean = false
    var timestamp: Long = 0L
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // OR-ing in the top bit marks a resume and keeps the state number in the low bits: label 2
        // becomes 0x80000002, and masking that bit off gives 2 again.
        this.label = this.label or Int.MIN_VALUE
        return minion.windy(null, this)
    }
}
