/*
 * Updates the activity's adBlockedText label from the elapsed time. Below one second the label is
 * blanked, otherwise it shows the supplied text; for example, 999 ms blanks it and 1000 ms shows
 * the text.
 */
package com.dradario.relaxoplayer

class ElapsedLabelTask(val activity: PlayerActivity,
                       val elapsedMillis: Long,
                       val text: String) : Runnable {
    override fun run() {
        if (activity?.adBlockedText != null) {
            if (elapsedMillis < 1000) {
                activity?.adBlockedText?.text = ""
            } else {
                activity?.adBlockedText?.text = text
            }
        }

    }
}
