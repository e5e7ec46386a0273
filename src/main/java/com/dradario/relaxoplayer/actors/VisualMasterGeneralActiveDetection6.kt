/*
 * A Runnable that logs and then asks the master to restart its timer each time it is run.
 */
package com.dradario.relaxoplayer.actors

import timber.log.Timber

class VisualMasterGeneralActiveDetection6(
    private val master: VisualMasterGeneral,
) : Runnable {
    override fun run() {
        Timber.d("looper wants to restart timer for us from a while agon, should only happen once")
        master.restartTimer()
    }
}
