// Stand-in for androidx.media3.decoder.ffmpeg.FfmpegVideoRenderer (media3 FFmpeg video decoder extension, built with native code and published by no
// registry). It supports no format, so ExoPlayer leaves every video track to MediaCodec.
package androidx.media3.decoder.ffmpeg;

import android.os.Handler;
import android.view.Surface;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.Decoder;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.VideoDecoderOutputBuffer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.video.DecoderVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

@UnstableApi
public final class FfmpegVideoRenderer extends DecoderVideoRenderer {
    /** Read by CustomRenderersFactory as the thread count (0: let the decoder decide). */
    public static int b = 0;

    public FfmpegVideoRenderer(long allowedJoiningTimeMs, Handler eventHandler, VideoRendererEventListener eventListener,
            int maxDroppedFramesToNotify) {
        super(allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFramesToNotify);
    }

    @Override
    public String getName() {
        return "FfmpegVideoRenderer";
    }

    @Override
    public int supportsFormat(Format format) {
        return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
    }

    @Override
    protected Decoder<DecoderInputBuffer, ? extends VideoDecoderOutputBuffer, ? extends DecoderException> createDecoder(
            Format format, CryptoConfig cryptoConfig) throws DecoderException {
        throw new DecoderException("FfmpegVideoRenderer decoder not available");
    }

    @Override
    protected void renderOutputBufferToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface) {
    }

    @Override
    protected void setDecoderOutputMode(int outputMode) {
    }
}
