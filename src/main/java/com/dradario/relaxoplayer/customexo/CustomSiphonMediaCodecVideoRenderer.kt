/*
 * Video renderer that behaves like the stock MediaCodec renderer, except for the first output
 * buffer each instance processes. It copies that decoded buffer's bytes into capturedBytes and
 * keeps the buffer itself in a field shared by every instance. The capture happens once per
 * instance. Every call then delegates to the parent, so rendering goes on as usual.
 */
package com.dradario.relaxoplayer.customexo

import android.content.Context
import android.os.Handler
import androidx.media3.common.Format
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import java.nio.ByteBuffer
import timber.log.Timber

class CustomSiphonMediaCodecVideoRenderer(
    context: Context,
    codecAdapterFactory: MediaCodecAdapter.Factory,
    mediaCodecSelector: MediaCodecSelector,
    allowedJoiningTimeMs: Long,
    enableDecoderFallback: Boolean,
    eventHandler: Handler,
    eventListener: VideoRendererEventListener,
    maxDroppedFramesToNotify: Int,
    forceEnableMediaCodecAsynchronousQueueing: Boolean,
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
    // A flag to indicate if the buffer has been captured.
    private var outputCaptured: Boolean = false
    /**
     * Holds the one-time copy and stays empty if the codec returned no buffer.
     */
    var capturedBytes = ByteArray(0)

    /**
     * Companion field, so one value is shared across all renderer instances and holds whichever
     * buffer was captured last.
     */
    companion object {
        // This static field will hold a direct buffer from the codec.
        var lastOutputBuffer: ByteBuffer? = null
    }

    override fun processOutputBuffer(
        positionUs: Long,
        elapsedRealtimeUs: Long,
        codec: MediaCodecAdapter?,
        buffer: ByteBuffer?,
        bufferIndex: Int,
        bufferFlags: Int,
        sampleCount: Int,
        bufferPresentationTimeUs: Long,
        isDecodeOnlyBuffer: Boolean,
        isLastBufferInStream: Boolean,
        format: Format
    ): Boolean {
        if (!outputCaptured) {
            // The buffer is fetched from the codec by index rather than taken from the buffer
            // parameter, and a null codec leaves it null.
            lastOutputBuffer = codec?.getOutputBuffer(bufferIndex)
            lastOutputBuffer?.let {
                Timber.d("CustomSiphonMediaCodecVideoRenderer " + bufferIndex + " " + positionUs)
                Timber.d("buff decode " + isDecodeOnlyBuffer)
                capturedBytes = ByteArray(lastOutputBuffer!!.remaining())
                val pos = 10
                // This absolute read at index 10 leaves the position unchanged, but it throws
                // IndexOutOfBoundsException if the limit is 10 or less.
                Timber.d("buff $pos " + lastOutputBuffer!!.get(pos))
                // The bulk read copies from the position to the limit and moves the position to
                // the limit.
                lastOutputBuffer!!.get(capturedBytes)
                Timber.d("format w/h " + format.width + " " + format.height + " " + sampleCount)
            }
            // Set even when no buffer was obtained, so capture is tried only once per instance.
            outputCaptured = true
        }
        return super.processOutputBuffer(
            positionUs,
            elapsedRealtimeUs,
            codec,
            buffer,
            bufferIndex,
            bufferFlags,
            sampleCount,
            bufferPresentationTimeUs,
            isDecodeOnlyBuffer,
            isLastBufferInStream,
            format
        )
    }
}
