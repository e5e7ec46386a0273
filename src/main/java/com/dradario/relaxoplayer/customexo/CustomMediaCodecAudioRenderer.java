/*
 * Extends the MediaCodec audio renderer so a siphon listener sees decoded PCM before the parent
 * renderer passes it to the sink. processOutputBuffer gathers the buffer, then always hands the
 * call to the parent. Two fields carry state between calls: the format last announced and the time
 * of the last buffer gathered. onPositionReset clears that time so buffers can be gathered again
 * after a seek.
 */
package com.dradario.relaxoplayer.customexo;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.Format;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.decoder.ffmpeg.AudioSiphon;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import com.dradario.relaxoplayer.player.Parser;

import java.nio.ByteBuffer;

/**
 * The MediaCodec audio renderer that, given a siphon listener, hands every decoded PCM buffer to it
 * before the sink plays it, announcing each new format first.
 */
@UnstableApi
public class CustomMediaCodecAudioRenderer extends MediaCodecAudioRenderer {
    public final Parser.ParsingFinishedListener parsingFinishedListener;
    public final AudioSiphon.Listener siphonListener;
    public final int playerNum;
    /**
     * Compared by reference, so a new Format object counts as a change even if equal, and it is
     * announced again.
     */
    private Format gatheringFormat;
    /**
     * Starts at Long.MIN_VALUE so the first buffer's time differs from it.
     */
    private long lastGatheredTimeUs = Long.MIN_VALUE;

    public CustomMediaCodecAudioRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory,
            MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, Handler eventHandler,
            AudioRendererEventListener eventListener, AudioSink audioSink,
            Parser.ParsingFinishedListener parsingFinishedListener, AudioSiphon.Listener siphonListener, int playerNum) {
        super(context, codecAdapterFactory, mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, audioSink);
        this.parsingFinishedListener = parsingFinishedListener;
        this.siphonListener = siphonListener;
        this.playerNum = playerNum;
    }

    /**
     * Passes a null siphon listener, so processOutputBuffer never gathers and acts like the
     * parent.
     */
    public CustomMediaCodecAudioRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory,
            MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, Handler eventHandler,
            AudioRendererEventListener eventListener, AudioSink audioSink,
            Parser.ParsingFinishedListener parsingFinishedListener, int playerNum) {
        this(context, codecAdapterFactory, mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener,
                audioSink, parsingFinishedListener, null, playerNum);
    }

    @Override
    protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodecAdapter codec,
            ByteBuffer buffer, int bufferIndex, int bufferFlags, int sampleCount, long bufferPresentationTimeUs,
            boolean isDecodeOnlyBuffer, boolean isLastBuffer, Format format) throws ExoPlaybackException {
        // A buffer the sink could not take at once comes back with the same time; it is gathered once.
        if (siphonListener != null && buffer != null && !isDecodeOnlyBuffer && buffer.hasRemaining()
                && bufferPresentationTimeUs != lastGatheredTimeUs) {
            // The format is announced before its first buffer, so the listener knows the layout of
            // the PCM that follows.
            if (format != gatheringFormat) {
                gatheringFormat = format;
                siphonListener.onBufferGatheringStarted(format);
            }
            // Recorded before the handoff. Example: a buffer at 40000 µs that the sink refuses
            // comes back at 40000 and is skipped, and the next at 63219 µs is gathered.
            lastGatheredTimeUs = bufferPresentationTimeUs;
            // The same ByteBuffer object then goes to the parent, so any change the listener makes
            // to its position is seen there.
            siphonListener.onBufferGathered(buffer);
        }
        // The parent's result is returned unchanged, whether or not the buffer was gathered.
        return super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec, buffer, bufferIndex, bufferFlags,
                sampleCount, bufferPresentationTimeUs, isDecodeOnlyBuffer, isLastBuffer, format);
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
        // The parent resets first; clearing the time after it lets the first buffer at the new
        // position be gathered even if its time matches the old one.
        super.onPositionReset(positionUs, joining);
        lastGatheredTimeUs = Long.MIN_VALUE;
    }
}
