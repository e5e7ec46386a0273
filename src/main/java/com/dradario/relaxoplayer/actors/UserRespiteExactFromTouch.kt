/*
 * Carries an exact respite duration in milliseconds as respiteMillis.
 */
package com.dradario.relaxoplayer.actors

class UserRespiteExactFromTouch(val respiteMillis: Long) {
}
