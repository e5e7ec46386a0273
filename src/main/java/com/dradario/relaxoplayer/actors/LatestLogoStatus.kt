package com.dradario.relaxoplayer.actors

/**
 * Field-less class whose meaning lies only in its type; instances hold no state.
 */
class LatestLogoStatus
