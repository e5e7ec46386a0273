/*
 * Turns on keep-screen-on for the player view; with no view nothing happens.
 */
package com.dradario.relaxoplayer

class KeepScreenOnTask : Runnable {
    override fun run() {
        PlayerActivity.getPlayerView()?.setKeepScreenOn(true)
    }
}
