/*
 * Shows one of several fixed toast messages through the listener's activity, chosen by mode; Toast
 * needs a looper thread, so run is meant to be posted to the main thread.
 */
package com.dradario.relaxoplayer;

import android.widget.Toast;

public final class ToastMessageRunnable implements Runnable {
    public final PlayerActivity.MovementButtonListener listener;
    public final int mode;

    public ToastMessageRunnable(PlayerActivity.MovementButtonListener listener, int mode){
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: RelaxHelpers.showToast(listener.activity, "Press again to confirm\n immediate move", Toast.LENGTH_LONG);
                break;
            case 1: RelaxHelpers.showToast(listener.activity, "Adblock Mode: Channel Switch", Toast.LENGTH_SHORT);
                break;
            case 2: RelaxHelpers.showToast(listener.activity, "Adblock Mode: Mute Adbreaks", Toast.LENGTH_SHORT);
                break;
            // Any mode other than 0, 1 or 2 shows this message; mode 0 and the default use the
            // long duration, modes 1 and 2 the short one.
            default: RelaxHelpers.showToast(listener.activity, "No Favourites To Hide", Toast.LENGTH_LONG);
                break;
        }
    }
}
