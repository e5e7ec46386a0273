/*
 * Sets the activity's ignoreFirstTrigger flag back to false whenever it is run.
 */
package com.dradario.relaxoplayer

class ClearPendingFlagTask(val activity: PlayerActivity) : Runnable {
    override fun run() {
        activity.ignoreFirstTrigger = false
    }
}
