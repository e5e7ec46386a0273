// Stand-in for be.hogent.tarsos.dsp.onsets.PercussionOnsetDetector (TarsosDSP; no registry serves
// this package). A percussive onset (a clap) is a buffer in which the share of spectrum bins whose
// level rose by more than `threshold` dB since the previous buffer reaches `sensitivity` percent,
// and is a local peak of that share.
package be.hogent.tarsos.dsp.onsets;

import be.hogent.tarsos.dsp.AudioEvent;

public class PercussionOnsetDetector {
    private final float sampleRate;
    private final int bufferSize;
    private final OnsetHandler handler;
    private final double sensitivity;
    private final double threshold;
    private float[] previousLevels;
    private double previousShare;
    private double shareBefore;
    private long processedSamples;

    public PercussionOnsetDetector(float sampleRate, int bufferSize, OnsetHandler handler,
                                   double sensitivity, double threshold) {
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
        this.handler = handler;
        this.sensitivity = sensitivity;
        this.threshold = threshold;
    }

    public boolean process(AudioEvent audioEvent) {
        float[] levels = levelsDb(audioEvent.getFloatBuffer());
        int rising = 0;
        if (previousLevels != null && previousLevels.length == levels.length) {
            for (int i = 0; i < levels.length; i++) {
                if (levels[i] - previousLevels[i] > threshold) {
                    rising++;
                }
            }
        }
        previousLevels = levels;
        double share = 100.0 * rising / levels.length;
        // the previous buffer was the onset if its share peaked above the sensitivity
        boolean onset = previousShare > shareBefore && previousShare >= share && previousShare >= sensitivity;
        if (onset) {
            handler.handleOnset((processedSamples - bufferSize) / (double) sampleRate, previousShare);
        }
        shareBefore = previousShare;
        previousShare = share;
        processedSamples += audioEvent.getFloatBuffer().length;
        return true;
    }

    /** Level in dB of each bin of the buffer's spectrum, up to half the (power of two) size. */
    private static float[] levelsDb(float[] samples) {
        int n = Integer.highestOneBit(Math.max(2, samples.length));
        double[] re = new double[n];
        double[] im = new double[n];
        for (int i = 0; i < n; i++) {
            re[i] = samples[i];
        }
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int start = 0; start < n; start += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
                    int a = start + k, b = a + len / 2;
                    double xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr; im[b] = im[a] - xi;
                    re[a] += xr; im[a] += xi;
                }
            }
        }
        float[] levels = new float[n / 2];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = (float) (10 * Math.log10(re[i] * re[i] + im[i] * im[i] + 1e-12));
        }
        return levels;
    }
}
