/*
 * Member-less singleton; its identity is its only content, compared by reference.
 */
package com.dradario.relaxoplayer.models

object Scanning
