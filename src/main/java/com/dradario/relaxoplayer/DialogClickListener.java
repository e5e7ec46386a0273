/*
 * Handles an alert-dialog button press by switching on the action code fixed at construction and
 * casting the stored target to the type that code expects. Codes 0 and 1 set the ambient button
 * icon and the static decoderPriorityLocked flag; any other code clears progBumping in the prefs
 * reached through a MovementButtonListener.
 */
package com.dradario.relaxoplayer;

import android.content.DialogInterface;
import android.os.Handler;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;

    public DialogClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            case 0: {
                // Code 0 also stops playback when playbackLocked is set and saves the jolt timers,
                // then posts an OpenSettingsTask to the main looper so it runs after this click
                // has been handled.
                PlayerActivity.ResidentialFallbackTask task = (PlayerActivity.ResidentialFallbackTask) this.target;
                task.activity.ambientButton.setImageResource(R.drawable.typcnwaves);
                PlayerActivity.decoderPriorityLocked = true;

                if (PlayerActivity.playbackLocked) {
                    task.activity.stopPlayback();
                }
                task.activity.saveChosenJoltTimersForLaterRepop();
                new Handler(task.activity.getApplicationContext().getMainLooper()).post(new OpenSettingsTask((FallbackDialogTask) task));
                return;
            }
            case 1:
                ((PlayerActivity.ResidentialFallbackTask) this.target).activity.ambientButton.setImageResource(R.drawable.tablerwaveselec);
                PlayerActivity.decoderPriorityLocked = false;
                return;
            default:
                ((PlayerActivity.MovementButtonListener) this.target).this$0.prefs.progBumping = false;
                return;
        }
    }
}
