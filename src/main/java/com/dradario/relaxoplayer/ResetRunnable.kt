/*
 * Task that sets the shared StyledMovementButtonMenu.wasDismissed flag when run.
 */
package com.dradario.relaxoplayer

class ResetRunnable : Runnable {
    override fun run() {
        StyledMovementButtonMenu.wasDismissed = true
    }
}
