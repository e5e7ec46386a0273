/*
 * Member-less singleton object; all references point to the same instance.
 */
package com.dradario.relaxoplayer.models

object SuspectedAdvert
