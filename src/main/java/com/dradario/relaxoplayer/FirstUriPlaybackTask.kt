/*
 * Loads the channel URI stored at the current media index into the movement menu, passing true.
 * Loading is skipped when that slot is null.
 */
package com.dradario.relaxoplayer

class FirstUriPlaybackTask : Runnable {
    override fun run() {
        if(PlayerActivity.channelUris[PlayerActivity.currentMediaIndex] !== null) {
            PlayerActivity.movementMenu.loadUri(PlayerActivity.channelUris[PlayerActivity.currentMediaIndex].toString(), true )
        }
    }
}
