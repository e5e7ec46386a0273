/*
 * Loads the channel URI at the current media index into the movement menu with true, unless that
 * slot is null.
 */
package com.dradario.relaxoplayer

class ThirdUriPlaybackTask : Runnable {
    override fun run() {
        if(PlayerActivity.channelUris[PlayerActivity.currentMediaIndex] !== null) {
            PlayerActivity.movementMenu.loadUri(PlayerActivity.channelUris[PlayerActivity.currentMediaIndex].toString(), true )
        }
    }
}
