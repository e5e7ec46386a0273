/*
 * What set off a transition, from AUTODETECT through INFO, six kinds.
 */
package com.dradario.relaxoplayer.models

enum class TransitionTrigger { AUTODETECT, MANUALDETECT, FALSEALARM, FORCEDESCAPE, LIGHTESCAPE, INFO }
