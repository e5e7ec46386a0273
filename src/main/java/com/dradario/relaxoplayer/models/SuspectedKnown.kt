/*
 * Declares a singleton with no state; only its identity carries meaning.
 */
package com.dradario.relaxoplayer.models

object SuspectedKnown
