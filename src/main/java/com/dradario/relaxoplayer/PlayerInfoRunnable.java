package com.dradario.relaxoplayer;

/** Fills the overlay's title, status and detail lines; the work is OverlayTextUpdater's. */
public final class PlayerInfoRunnable implements Runnable {
    private final OverlayTextUpdater updater;

    public PlayerInfoRunnable(PlayerActivity activity, Boolean hideTop, String[] lines, Boolean highlight, long minutes) {
        this.updater = new OverlayTextUpdater(activity, hideTop, lines, highlight, minutes);
    }

    @Override
    public void run() {
        updater.run();
    }
}
