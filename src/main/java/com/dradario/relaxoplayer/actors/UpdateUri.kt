/*
 * Wraps a single room string in a read-only property for updates.
 */
package com.dradario.relaxoplayer.actors

class UpdateUri(val room: String) {
}
