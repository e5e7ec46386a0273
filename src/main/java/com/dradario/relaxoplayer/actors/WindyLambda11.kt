/*
 * Lets a caller wait on QuadrantMinion.noWind for a given actor context, as a three-argument
 * suspend function whose second argument goes unused. Each invoke creates and starts its own
 * instance, and label drives a two-state resume.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.dradario.relaxoplayer.actors

import actor.proto.Context
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

// Suspend lambda inside windy that runs noWind with the received context.
internal class WindyLambda11(
    private val minion: QuadrantMinion,
    completion: Continuation<Unit>?
) : SuspendLambda(3, completion as Continuation<Any?>?), Function3<Context, Any?, Continuation<Unit>, Any?> {

    /**
     * 0 before the first step and 1 once noWind has been called; any other value makes
     * invokeSuspend throw.
     */
    private var label: Int = 0
    private lateinit var actorContext: Context

    override fun invoke(p1: Context, p2: Any?, p3: Continuation<Unit>): Any? {
        return WindyLambda11(minion, p3).also { lambda ->
            lambda.actorContext = p1
        }.invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                label = 1
                if (minion.noWind(actorContext, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            // Reached on a resume after noWind suspended; getOrThrow rethrows its failure, and
            // otherwise the lambda finishes with Unit.
            1 -> result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
