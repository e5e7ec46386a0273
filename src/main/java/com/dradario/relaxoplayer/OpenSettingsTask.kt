/*
 * Starts SettingsActivity for a result with the quickkill extra set to true, then releases the
 * activity's player with true. The release runs right away and does not wait for the result.
 */
package com.dradario.relaxoplayer

import android.content.Intent

class OpenSettingsTask(val task: FallbackDialogTask) : Runnable {
    override fun run() {
        val intent = Intent(
            task.activity.applicationContext,
            SettingsActivity::class.java
        )
        intent.putExtra("quickkill", true)
        task.activity.startActivityForResult(
            intent,
            0x64
        )
        task.activity.releasePlayer(true)
    }
}
