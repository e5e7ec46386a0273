/*
 * A member-less singleton and the default state of a new Detection.
 */
package com.dradario.relaxoplayer.models

object NotStarted
