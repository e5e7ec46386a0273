package com.dradario.relaxoplayer;

/** Holds the movement listener for ActionRunnable mode 0, which hides the player's views. */
public final class MovementButtonListener3 {
    public final PlayerActivity.MovementButtonListener outer;

    public MovementButtonListener3(PlayerActivity.MovementButtonListener outer) {
        this.outer = outer;
    }
}
