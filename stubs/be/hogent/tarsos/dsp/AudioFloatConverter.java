// Stand-in for be.hogent.tarsos.dsp's byte-to-float converter (TarsosDSP; no registry serves this
// package): 16-bit (or 8-bit) PCM samples to floats in [-1, 1).
package be.hogent.tarsos.dsp;

public class AudioFloatConverter {
    private final AudioFormat format;

    public AudioFloatConverter(AudioFormat format) {
        this.format = format;
    }

    public float[] toFloatArray(byte[] in, float[] out, int outLength) {
        int bytes = (format.sampleSizeInBits + 7) / 8;
        for (int i = 0; i < outLength && (i + 1) * bytes <= in.length; i++) {
            int at = i * bytes;
            if (bytes == 1) {
                out[i] = format.signed ? in[at] / 128f : ((in[at] & 0xff) - 128) / 128f;
            } else {
                int lo = format.bigEndian ? in[at + 1] : in[at];
                int hi = format.bigEndian ? in[at] : in[at + 1];
                out[i] = (short) ((hi << 8) | (lo & 0xff)) / 32768f;
            }
        }
        return out;
    }
}
