/*
 * Only one visual operating mode is declared: DEFAULTALWAYS.
 */
package com.dradario.relaxoplayer.models

enum class VisualOperatingMode { DEFAULTALWAYS }
