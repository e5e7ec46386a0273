/*
 * Actor behavior that forwards each message to manager.finishing, along with the mute start time
 * and transition captured at construction.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Context
import com.dradario.relaxoplayer.models.Transition

internal class MuteInProgressFinishing(
    private val manager: VolumeManager,
    private val muteStartMillis: Long,
    private val transition: Transition
) {
    suspend operator fun invoke(context: Context, message: Any) {
        manager.finishing(context, muteStartMillis, transition)
    }
}
