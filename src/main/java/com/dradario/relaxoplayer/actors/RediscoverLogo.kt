/*
 * Declares a class holding a read-only room string and an enabled flag, both required at
 * construction.
 */
package com.dradario.relaxoplayer.actors

class RediscoverLogo(val room: String, val enabled: Boolean)
