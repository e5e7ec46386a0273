/*
 * Member-less singleton, one of the phases Transition's init matches state against.
 */
package com.dradario.relaxoplayer.models

object TransitionInProgress
