/*
 * Forwards temporary mute detection for the given duration and transition straight to the
 * manager's muteInProgress.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Transition

suspend fun tempMuteDetect(manager: VolumeManager, ctx: Context, duration: Long, transition: Transition) {
    manager.muteInProgress(ctx, duration, transition)
}
