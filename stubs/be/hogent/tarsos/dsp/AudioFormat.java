// Stand-in for be.hogent.tarsos.dsp.AudioFormat (TarsosDSP; no registry serves this package):
// the PCM layout of recorded audio. The field b is the frame size in bytes.
package be.hogent.tarsos.dsp;

public class AudioFormat {
    public final float sampleRate;
    public final int sampleSizeInBits;
    public final int channels;
    public final boolean signed;
    public final boolean bigEndian;
    /** Frame size in bytes. */
    public final int b;

    public AudioFormat(float sampleRate, int sampleSizeInBits, int channels, boolean signed, boolean bigEndian) {
        this.sampleRate = sampleRate;
        this.sampleSizeInBits = sampleSizeInBits;
        this.channels = channels;
        this.signed = signed;
        this.bigEndian = bigEndian;
        this.b = (sampleSizeInBits + 7) / 8 * channels;
    }
}
