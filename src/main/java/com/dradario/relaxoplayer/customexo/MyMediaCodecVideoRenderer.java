/*
 * Wraps the standard MediaCodec video renderer and rewrites only the decode-only flag of output
 * buffers, based on a running call counter; every other argument and the parent's return value
 * pass through untouched.
 */
package com.dradario.relaxoplayer.customexo;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.nio.ByteBuffer;

import timber.log.Timber;

public class MyMediaCodecVideoRenderer extends MediaCodecVideoRenderer {
    /**
     * Incremented once per processOutputBuffer call, before the decode-only check, so decode-only
     * buffers also advance it. It counts calls rather than distinct buffers, and nothing in this
     * class resets it.
     */
    public int frameCount = 0;
    public MyMediaCodecVideoRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs, boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener, int maxDroppedFramesToNotify, boolean deviceNeedsNoPostProcessWorkaround) {
        super(context, codecAdapterFactory, mediaCodecSelector, allowedJoiningTimeMs, enableDecoderFallback, eventHandler, eventListener, maxDroppedFramesToNotify); // no release takes the 9th flag
    }

    /**
     * The post-increment tests the old value, so calls at counts 0, 90, 180 and so on take the
     * final branch with their flags unchanged, while calls at counts 1 to 89 are forwarded with
     * the flag forced to true. Buffers that arrive already decode-only are forwarded unchanged
     * whatever the count.
     */
    @Override
    public final boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodecAdapter codec, ByteBuffer buffer, int bufferIndex, int bufferFlags, int sampleCount, long bufferPresentationTimeUs, boolean isDecodeOnlyBuffer, boolean isLastBuffer, Format format) throws ExoPlaybackException {
        // Only every 90th frame is rendered normally; the rest are treated as decode-only
        Boolean outputAsync =frameCount++ % 90!=0;
        if(isDecodeOnlyBuffer){
            return super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec, buffer, bufferIndex, bufferFlags, sampleCount, bufferPresentationTimeUs, isDecodeOnlyBuffer, isLastBuffer, format);
        }else if(outputAsync){
            return super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec, buffer, bufferIndex, bufferFlags, sampleCount, bufferPresentationTimeUs, true, isLastBuffer, format);
        }else{
            // Logs on the branch that forwards the flags unchanged, after frameCount has already
            // been incremented, so the call at count 90 prints 91.
            Timber.d("Dropped other frames, with no survivors"+frameCount);
            return super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec, buffer, bufferIndex, bufferFlags, sampleCount, bufferPresentationTimeUs, isDecodeOnlyBuffer, isLastBuffer, format);

        }
    }
}
