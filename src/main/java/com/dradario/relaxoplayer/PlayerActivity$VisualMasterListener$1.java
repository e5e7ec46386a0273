package com.dradario.relaxoplayer;

/**
 * The restart the visual master asks for when frames keep giving no answer: a toast, then the
 * player starts again.
 */
class PlayerActivity$VisualMasterListener$1 implements Runnable {
    public final PlayerActivity.VisualMasterListener listener;

    public PlayerActivity$VisualMasterListener$1(PlayerActivity.VisualMasterListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.activity.runOnUiThread(new VisualMasterRestartRunnable(this, 1));
        listener.activity.runOnUiThread(new VisualMasterRestartRunnable(this, 2));
    }
}
