/*
 * Loads the channel URI at the current media index into the movement menu, passing true, and skips
 * a null slot.
 */
package com.dradario.relaxoplayer

class SecondUriPlaybackTask : Runnable {
    override fun run() {
        if(PlayerActivity.channelUris[PlayerActivity.currentMediaIndex] !== null) {
            PlayerActivity.movementMenu.loadUri(PlayerActivity.channelUris[PlayerActivity.currentMediaIndex].toString(), true )
        }
    }
}
