/*
 * Adds a suspending extension on QuadrantMinionRelease that passes its receiver and the actor
 * Context on to QuadrantMinionRelease.noWind, so it must run inside a coroutine.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context

internal suspend fun QuadrantMinionRelease.windy6(context: Context) {
    QuadrantMinionRelease.noWind(this, context)
}
