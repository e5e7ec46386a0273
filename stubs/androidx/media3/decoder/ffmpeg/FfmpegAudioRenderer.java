// Stand-in for androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer (media3 FFmpeg decoder extension,
// built with native FFmpeg and published by no registry). It supports no format, so ExoPlayer
// leaves every audio track to the MediaCodec renderer.
package androidx.media3.decoder.ffmpeg;

import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.Decoder;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DecoderAudioRenderer;

@UnstableApi
public final class FfmpegAudioRenderer
        extends DecoderAudioRenderer<Decoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, DecoderException>> {

    public FfmpegAudioRenderer(Handler eventHandler, AudioRendererEventListener eventListener, AudioSink audioSink) {
        super(eventHandler, eventListener, audioSink);
    }

    public FfmpegAudioRenderer(Handler eventHandler, AudioRendererEventListener eventListener, AudioSink audioSink,
                               AudioSiphon.Listener siphonListener) {
        super(eventHandler, eventListener, audioSink);
    }

    @Override
    public String getName() {
        return "FfmpegAudioRenderer";
    }

    @Override
    protected int supportsFormatInternal(Format format) {
        // Every format is unsupported here, unlike media3, which handles the audio types its
        // loaded FFmpeg library can decode.
        return C.FORMAT_UNSUPPORTED_TYPE;
    }

    @Override
    protected Decoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, DecoderException> createDecoder(
            Format format, CryptoConfig cryptoConfig) throws DecoderException {
        throw new DecoderException("FFmpeg decoder not available");
    }

    @Override
    protected Format getOutputFormat(Decoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, DecoderException> decoder) {
        // Throws here, where media3 builds the PCM output format from the decoder's channel count
        // and sample rate.
        throw new IllegalStateException("FFmpeg decoder not available");
    }
}
