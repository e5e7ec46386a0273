/*
 * Carries a room together with read-only allowRespite and forced flags.
 */
package com.dradario.relaxoplayer.actors

class UserEscapePreventions(
    val room: String,
    val allowRespite: Boolean,
    val forced: Boolean
) {
}
