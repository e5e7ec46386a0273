package com.dradario.relaxoplayer.utils

import androidx.media3.common.util.UnstableApi
import timber.log.Timber

/**
 * Runs when the screen projection stops: releases the virtual display, stops listening to the
 * image reader and unregisters the stop callback.
 */
@UnstableApi
class ScreenCaptureCleanup(
    private val screenPixels: ScreenPixels,
    private val stopCallback: ScreenPixels.MediaProjectionStopCallback
) : Runnable {
    override fun run() {
        Timber.d("ScreenCapture cleanup")
        screenPixels.virtualDisplay?.release()
        screenPixels.virtualDisplay = null
        screenPixels.imageReader?.setOnImageAvailableListener(null, null)
        ScreenPixels.mediaProjection?.unregisterCallback(stopCallback)
    }
}
