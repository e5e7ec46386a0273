/*
 * Shows a long toast that announces the new timedown in whole seconds.
 */
package com.dradario.relaxoplayer

import android.widget.Toast

class TimedownToastTask(val millis: Long,
                        val listener: PlayerActivity.VolumeManagerListener) : Runnable {
    override fun run() {
        // Integer division truncates, so 90500 ms shows as 90s and 999 ms as 0s.
        val txt = "New Timedown Set ${millis / 1000}s"

        Toast.makeText(listener.activity.applicationContext, txt, Toast.LENGTH_LONG).show()
    }
}
