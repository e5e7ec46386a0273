/*
 * Adds a suspending extension on QuadrantMinionRelease that passes its receiver and the actor
 * Context on to QuadrantMinionRelease.gale, so it must run inside a coroutine.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context

internal suspend fun QuadrantMinionRelease.windy5(context: Context) {
    QuadrantMinionRelease.gale(this, context)
}
