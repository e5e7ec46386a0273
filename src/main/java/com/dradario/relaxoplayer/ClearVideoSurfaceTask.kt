/*
 * Detaches the video surface from the prime player; with no player it does nothing.
 */
package com.dradario.relaxoplayer

class ClearVideoSurfaceTask : Runnable {
    override fun run() {
        PlayerActivity.getPrimePlayer()?.clearVideoSurface()

    }
}
