/*
 * Task that, when run, passes its label and detail to playlistListManager.setMovement.
 */
package com.dradario.relaxoplayer

class MovementRunnable(val menu: StyledMovementButtonMenu, private val label: String?, private val detail: String) : Runnable {
    override fun run() {
        menu.playlistListManager.setMovement(label, detail)
    }
}
