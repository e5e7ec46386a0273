/*
 * Runs on behalf of a restart owner, reaching the activity through the owner's listener. Ids 0 and
 * 1 show long failure toasts, and any other id calls initializePlayer on that activity.
 */
package com.dradario.relaxoplayer;

import android.widget.Toast;

public class VisualMasterRestartRunnable implements Runnable {
    private final int actionId;
    private final PlayerActivity$VisualMasterListener$1 owner;

    public VisualMasterRestartRunnable(PlayerActivity$VisualMasterListener$1 restarter, final int actionId) {
        this.actionId = actionId;
        this.owner = restarter;
    }

    @Override
    public final void run() {
        switch (actionId) {
            case 0: {
                RelaxHelpers.showToast(this.owner.listener.activity, "FAILURE RESTART", Toast.LENGTH_LONG);
                break;
            }
            case 1: {
                RelaxHelpers.showToast(this.owner.listener.activity, "STANDARD FAILURE RESTART", Toast.LENGTH_LONG);
                break;
            }
            // Every id above 1 or below 0 ends up here.
            default: {
                owner.listener.activity.initializePlayer();
            }
        }
    }
}
