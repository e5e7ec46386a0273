/*
 * Two volume operating modes: DEFAULTOPTIN and OPTOUT.
 */
package com.dradario.relaxoplayer.models

enum class VolumeOperatingMode { DEFAULTOPTIN, OPTOUT }
