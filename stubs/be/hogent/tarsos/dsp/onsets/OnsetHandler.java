// Stand-in for be.hogent.tarsos.dsp.onsets.OnsetHandler (TarsosDSP; no registry serves this
// package): told the time (s) and salience of each detected onset.
package be.hogent.tarsos.dsp.onsets;

public interface OnsetHandler {
    void handleOnset(double time, double salience);
}
