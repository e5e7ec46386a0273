/*
 * Immutable wrapper holding one VolumePress value, exposed as the volPress property.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.VolumePress

class UpdateVolSecondary(val volPress: VolumePress) {
}
