package com.dradario.relaxoplayer;

/**
 * Takes the frame rate that MediaInfoRunnable probed and matches the display to it, or resumes
 * playback; the work is RefreshRateSwitcher's.
 */
public final class FrameRateResultRunnable implements Runnable {
    private final RefreshRateSwitcher switcher;

    public FrameRateResultRunnable(PlayerActivity activity, float frameRate, boolean play) {
        this.switcher = new RefreshRateSwitcher(activity, frameRate, play);
    }

    @Override
    public void run() {
        switcher.run();
    }
}
