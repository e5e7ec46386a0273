package androidx.media3.decoder.ffmpeg;

import androidx.media3.common.Format;

import java.nio.ByteBuffer;

public interface AudioSiphon {

    /**
     * Callbacks that an AudioSiphon delivers to whatever listener setListener installed.
     */
    public interface Listener {
        void onBufferGathered(ByteBuffer byteBuffer);

        void onBufferGatheringStarted(Format format);
    }

    boolean handleBuffer(ByteBuffer byteBuffer);

    void setListener(Listener listener);
}
