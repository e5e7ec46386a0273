package com.dradario.relaxoplayer.actors

import android.app.AlertDialog
import com.dradario.relaxoplayer.PlayerActivity
import com.dradario.relaxoplayer.R

/**
 * Posted by the housekeeping tick when the primary channel's next programme is undesirable and
 * starts within a minute: asks whether to move away then; yes schedules a jolt at its start to
 * another channel whose programme on now is not undesirable, as the tick does for the primary.
 */
class UndesirableBumperConfirm(
    private val listener: PlayerActivity.MovementButtonListener,
    private val programme: String,
    private val startTime: Long
) : Runnable {
    override fun run() {
        val service = PlayerActivity.movementMenu.waypointService
        AlertDialog.Builder(listener.activity)
            .setMessage(listener.activity.getString(R.string.undesirable_bumper_confirm, programme))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                service.playlistManager.findGoodProgrammeNow(PlayerActivity.channelUris[0])?.let {
                    listener.scheduleJolt(maxOf(0L, startTime - System.currentTimeMillis()), it, false)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
