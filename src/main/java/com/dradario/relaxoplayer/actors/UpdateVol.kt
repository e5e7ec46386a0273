/*
 * Immutable wrapper holding a single VolumePress value in its volumePress property.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.VolumePress

class UpdateVol(val volumePress: VolumePress) {
}
