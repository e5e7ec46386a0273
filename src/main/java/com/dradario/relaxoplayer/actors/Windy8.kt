/*
 * Adds a suspending extension that forwards to QuadrantMinionRelease.noWind with the same
 * arguments as windy6 and windy7, so all three behave alike.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context

internal suspend fun QuadrantMinionRelease.windy8(context: Context) {
    QuadrantMinionRelease.noWind(this, context)
}
