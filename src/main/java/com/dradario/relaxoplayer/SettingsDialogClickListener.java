package com.dradario.relaxoplayer;

import android.content.DialogInterface;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final int action;

    public SettingsDialogClickListener(SettingsActivity settingsActivity, int i) {
        this.action = i;
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0:
                SettingsActivity settingsActivity2 = this.activity;
                // Removing before posting leaves exactly one queued run of quickKillTask, however
                // often the dialog is clicked. Both branches do the same.
                settingsActivity2.handler.removeCallbacks(settingsActivity2.quickKillTask);
                settingsActivity2.handler.post(settingsActivity2.quickKillTask);
                return;
            default:
                SettingsActivity settingsActivity = this.activity;
                settingsActivity.handler.removeCallbacks(settingsActivity.quickKillTask);
                settingsActivity.handler.post(settingsActivity.quickKillTask);
                return;
        }
    }
}
