/*
 * Video renderer that forces the output-surface workaround on for one hard-coded manufacturer and
 * device pair, or whenever the stored "workaround" preference is true. Otherwise it leaves the
 * decision for each codec to the parent.
 */
package com.dradario.relaxoplayer.customexo

import android.content.Context
import android.os.Build
import android.os.Handler
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import timber.log.Timber

@UnstableApi
class MyCustomMediaCodecVideoRenderer(
    context: Context,
    codecAdapterFactory: MediaCodecAdapter.Factory,
    mediaCodecSelector: MediaCodecSelector,
    allowedJoiningTimeMs: Long,
    enableDecoderFallback: Boolean,
    eventHandler: Handler,
    eventListener: VideoRendererEventListener,
    maxDroppedFramesToNotify: Int,
    forceEnableMediaCodecAsynchronousQueueing: Boolean
) : MediaCodecVideoRenderer(
    context,
    codecAdapterFactory,
    mediaCodecSelector,
    allowedJoiningTimeMs,
    enableDecoderFallback,
    eventHandler,
    eventListener,
    maxDroppedFramesToNotify,
    // no release takes the queueing flag; it is accepted and not passed on
) {
    /**
     * Uses the same file name as the default shared preferences, so a setting saved there is seen
     * here.
     */
    private val preferences = context.getSharedPreferences(
        "${context.packageName}_preferences", Context.MODE_PRIVATE
    )

    override fun codecNeedsSetOutputSurfaceWorkaround(name: String): Boolean {
        // The preference is read on every call, so a change applies to the next codec check, and a
        // missing key counts as false.
        val prefWorkaround = preferences.getBoolean("workaround", false)
        Timber.d("codecNeedsSetOutputSurfaceWorkaround, via pref " + prefWorkaround)
        // && binds tighter than ||, so the result is true on a device match alone or on the
        // preference alone.
        val result =
            if (Build.MANUFACTURER.equals("VS", ignoreCase = true) && Util.DEVICE.equals("M8S_PRO_W", ignoreCase = true)
                || prefWorkaround) {
                Timber.d("overriding your device for surface workaround")
                true
            } else {
                super.codecNeedsSetOutputSurfaceWorkaround(name)
            }
        return result
    }
}
