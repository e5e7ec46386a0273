package com.dradario.relaxoplayer.models

/** Asks a minion for a fresh threshold from its scores; answered with an Int. */
object RequestNewMedianthAsThreshold
