/*
 * A Runnable whose run does nothing, for places that need a task but want no action.
 */
package com.dradario.relaxoplayer

class NoOpTask : Runnable {
    override fun run() {
        // Do nothing
    }
}
