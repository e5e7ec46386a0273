/*
 * Declares a member-less singleton, so every reference is one shared instance.
 */
package com.dradario.relaxoplayer.models

object Unknown
