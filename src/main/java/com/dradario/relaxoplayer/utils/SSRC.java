package com.dradario.relaxoplayer.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sample rate converter for the audio siphon. Reads lengthBytes of 16-bit little-endian stereo PCM
 * at srcRate, mixes it to mono and writes it as 16-bit little-endian PCM at DEST_RATE (the rate
 * MicService sends at), through a Kaiser-windowed sinc low-pass whose window comes from I0Bessel.
 */
public class SSRC {
    public static final int DEST_RATE = 8000;
    public static final int CHANNELS = 2;
    /** Stop-band attenuation the Kaiser window is shaped for. */
    public static final double ATTENUATION_DB = 80.0;
    /** Zero crossings of the low-pass kept on each side of an output sample. */
    public static final int ZERO_CROSSINGS = 16;

    public SSRC(int srcRate, int lengthBytes, DataInputStream in, DataOutputStream out) throws IOException {
        int frames = lengthBytes / (2 * CHANNELS);
        float[] mono = new float[frames];
        for (int i = 0; i < frames; i++) {
            int sum = 0;
            for (int c = 0; c < CHANNELS; c++) {
                sum += Short.reverseBytes(in.readShort());
            }
            mono[i] = sum / (float) CHANNELS;
        }
        // source samples per output sample; below 1 when converting up
        double step = (double) srcRate / DEST_RATE;
        double stretch = Math.max(step, 1.0);
        // cut-off in cycles per source sample: half the lower of the two rates
        double cutoff = 0.5 / stretch;
        double beta = 0.1102 * (ATTENUATION_DB - 8.7);
        double i0Beta = I0Bessel.besselI0(beta);
        double halfWidth = ZERO_CROSSINGS * stretch;
        long outFrames = (long) (frames / step);
        for (long n = 0; n < outFrames; n++) {
            double t = n * step;
            int first = Math.max(0, (int) Math.ceil(t - halfWidth));
            int last = Math.min(frames - 1, (int) Math.floor(t + halfWidth));
            double acc = 0;
            for (int k = first; k <= last; k++) {
                double x = t - k;
                double r = x / halfWidth;
                double window = I0Bessel.besselI0(beta * Math.sqrt(Math.max(0.0, 1.0 - r * r))) / i0Beta;
                double arg = Math.PI * 2.0 * cutoff * x;
                double sinc = arg == 0.0 ? 1.0 : Math.sin(arg) / arg;
                acc += mono[k] * 2.0 * cutoff * sinc * window;
            }
            long sample = Math.round(acc);
            sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
            out.writeShort(Short.reverseBytes((short) sample));
        }
        out.flush();
    }
}
