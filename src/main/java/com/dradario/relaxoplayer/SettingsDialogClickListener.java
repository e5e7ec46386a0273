/*
 * Re-queues the activity's quickKillTask on its handler when a settings dialog button is clicked;
 * every action value does the same.
 */
package com.dradario.relaxoplayer;

import android.content.DialogInterface;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final int action;

    public SettingsDialogClickListener(SettingsActivity settingsActivity, int action) {
        this.action = action;
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            case 0:
                // Removing pending posts first means repeated clicks leave one queued run rather
                // than several.
                activity.handler.removeCallbacks(activity.quickKillTask);
                activity.handler.post(activity.quickKillTask);
                return;
            default:
                activity.handler.removeCallbacks(activity.quickKillTask);
                activity.handler.post(activity.quickKillTask);
                return;
        }
    }
}
