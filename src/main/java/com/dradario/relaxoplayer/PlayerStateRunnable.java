package com.dradario.relaxoplayer;

/** Runs one PlayerActionTask state reset later (mode 10 clears the last onset time). */
public final class PlayerStateRunnable implements Runnable {
    private final int mode;

    public PlayerStateRunnable(int mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        new PlayerActionTask(mode).run();
    }
}
