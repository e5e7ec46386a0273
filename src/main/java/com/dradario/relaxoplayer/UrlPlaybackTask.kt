/*
 * Loads the given URL into the movement menu, passing false where the channel URI tasks pass true.
 */
package com.dradario.relaxoplayer

class UrlPlaybackTask(val url: String) : Runnable {
    override fun run()  {
        PlayerActivity.movementMenu.loadUri(url, false)
    }
}
