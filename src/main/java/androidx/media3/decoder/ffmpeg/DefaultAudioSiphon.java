package androidx.media3.decoder.ffmpeg;

import androidx.media3.common.Format;

import java.nio.ByteBuffer;

public final class DefaultAudioSiphon implements AudioSiphon {
    private static final String TAG = "DefaultAudioSink";
    private AudioSiphon.Listener listener;
    private Boolean hasStarted = Boolean.FALSE;

    @Override // androidx.media3.decoder.ffmpeg.AudioSiphon
    public boolean handleBuffer(ByteBuffer buffer) {
        this.listener.onBufferGathered(buffer);
        return false;
    }

    @Override // androidx.media3.decoder.ffmpeg.AudioSiphon
    public void setListener(AudioSiphon.Listener listener) {
        this.listener = listener;
    }

    /**
     * Also needs a listener set beforehand. Always returns true.
     */
    public boolean startedGathering(Format inputFormat) {
        this.listener.onBufferGatheringStarted(inputFormat);
        return true;
    }
}
