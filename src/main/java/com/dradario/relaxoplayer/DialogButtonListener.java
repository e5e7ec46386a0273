/*
 * Handles clicks on dialog buttons, with the code given at construction choosing the action. Codes
 * 1, 2 and 4 dismiss the dialog, and 3 dismisses it and opens more help. Any code other than 0 to
 * 4 marks the player's error as confirmed.
 */
package com.dradario.relaxoplayer;

import android.content.DialogInterface;

public final class DialogButtonListener
implements DialogInterface.OnClickListener {
    public final int buttonId;

    public DialogButtonListener(int buttonId) {
        super();
        this.buttonId = buttonId;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.buttonId) {
            // Code 0 takes no action at all.
            case 0: {
                return;
            }
            case 1: {
                dialogInterface.dismiss();
                return;
            }
            case 2: {
                dialogInterface.dismiss();
                return;
            }
            case 3: {
                dialogInterface.dismiss();
                // Goes through the static PlayerActivity.instance, which must be non-null when
                // this button is pressed.
                PlayerActivity.instance.showMoreHelp();
                return;
            }
            case 4: {
                dialogInterface.dismiss();
                return;
            }
            default: {
                // The default branch does not dismiss the dialog; it only sets the flag on the
                // activity's player state.
                PlayerActivity.instance.playerState.errorConfirmed = true;
                return;
            }
        }
    }
}
