/*
 * Declares a memberless singleton whose one instance carries no state.
 */
package com.dradario.relaxoplayer.models

object WellConfirmed
