/*
 * Shows the given message as a toast through the listener's activity when run.
 */
package com.dradario.relaxoplayer;

import android.widget.Toast;

public final class ToastRunnable implements Runnable {
    public final String message;
    public final PlayerActivity.MovementButtonListener listener;
    public final int mode;

    public ToastRunnable(PlayerActivity.MovementButtonListener listener, String message, int mode){
        this.mode = mode;
        this.listener = listener;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (mode) {
            // Mode 0 uses the long duration; every other mode uses the short one.
            case 0: RelaxHelpers.showToast(listener.activity, message, Toast.LENGTH_LONG);
                break;
            default: RelaxHelpers.showToast(listener.activity, message, Toast.LENGTH_SHORT);
                break;
        }
    }
}
