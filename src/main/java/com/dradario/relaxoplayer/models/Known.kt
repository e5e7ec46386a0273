/*
 * A member-less singleton that Detection's init lists as a recognised state.
 */
package com.dradario.relaxoplayer.models

object Known
