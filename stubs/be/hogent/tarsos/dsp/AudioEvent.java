// Stand-in for be.hogent.tarsos.dsp.AudioEvent (TarsosDSP; no registry serves this package): one
// buffer of audio as floats, with the converter for its format.
package be.hogent.tarsos.dsp;

public class AudioEvent {
    private final AudioFormat format;
    private final AudioFloatConverter converter;
    private float[] floatBuffer;

    public AudioEvent(AudioFormat format) {
        this.format = format;
        this.converter = new AudioFloatConverter(format);
    }

    public AudioFormat getFormat() {
        return format;
    }

    public AudioFloatConverter getConverter() {
        return converter;
    }

    public float[] getFloatBuffer() {
        return floatBuffer;
    }

    public void setFloatBuffer(float[] floatBuffer) {
        this.floatBuffer = floatBuffer;
    }
}
