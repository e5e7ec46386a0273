/*
 * Keeps a reference to the given Bitmap, a room name and a nullable badgeCount.
 */
package com.dradario.relaxoplayer.actors

import android.graphics.Bitmap

class LatestImageOre(val logo: Bitmap, val room: String, val badgeCount: Int?)
