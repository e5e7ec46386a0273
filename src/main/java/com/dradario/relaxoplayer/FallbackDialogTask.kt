/*
 * Shows a confirmation dialog with the request_fallback message. OK is wired to a
 * DialogClickListener with code 0 and Cancel to one with code 1, and both hold this task. Five
 * seconds after the dialog is shown, the ambient button image is reset and the dialog is
 * cancelled, whether or not it was answered.
 */
package com.dradario.relaxoplayer

import android.app.AlertDialog

class FallbackDialogTask(activity: PlayerActivity) : PlayerActivity.ResidentialFallbackTask(activity), Runnable {
    override fun run() {
        val alertDialog = AlertDialog.Builder(activity)
        alertDialog.setMessage(activity.getString(R.string.request_fallback))
        alertDialog.setPositiveButton(
            android.R.string.ok,
            DialogClickListener(0, this)
        )
        alertDialog.setNegativeButton(
            android.R.string.cancel,
            DialogClickListener(1, this)
        )
        val dialog = alertDialog.create()
        dialog.show()
        activity.handler.postDelayed({
            activity.ambientButton.setImageResource(R.drawable.tablerwaveselec)
            dialog.cancel()
        }, 5_000L)
    }
}
