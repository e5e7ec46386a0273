/*
 * Adds a suspending extension that forwards to QuadrantMinionRelease.noWind with the same
 * arguments as windy6, so both behave alike.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context

internal suspend fun QuadrantMinionRelease.windy7(context: Context) {
    QuadrantMinionRelease.noWind(this, context)
}
