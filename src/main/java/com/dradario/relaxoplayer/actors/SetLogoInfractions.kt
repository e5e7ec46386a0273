/*
 * Declares a class with one read-only enabled flag that is false when the caller omits it.
 */
package com.dradario.relaxoplayer.actors

class SetLogoInfractions(val enabled: Boolean = false)
