/*
 * A click handler that shows the stored message in an AlertDialog owned by the given activity.
 * Type 0 offers only an OK button. Any other type adds a more-help button and a help-off button.
 * Each button is wired to a DialogButtonListener code that decides what a press does.
 */
package com.dradario.relaxoplayer;

import android.app.AlertDialog;
import android.view.View;

public final class MessageDialogOpener
implements View.OnClickListener {
    public final int type;
    public final PlayerActivity activity;
    public final String message;

    public MessageDialogOpener(PlayerActivity activity, String message, int type) {
        this.type = type;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setMessage(this.message);
                // DialogButtonListener code 1 only dismisses the dialog.
                builder.setPositiveButton(android.R.string.ok, new DialogButtonListener(1));
                builder.create().show();
                return;
            }
            default: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setMessage(this.message);
                // Code 2 dismisses, like code 1.
                builder.setPositiveButton(android.R.string.ok, new DialogButtonListener(2));
                // Code 3 dismisses the dialog and calls showMoreHelp on PlayerActivity.instance.
                builder.setNeutralButton(R.string.help_more, new DialogButtonListener(3));
                // Code 4 only dismisses the dialog.
                builder.setNegativeButton(R.string.help_off, new DialogButtonListener(4));
                builder.create().show();
                return;
            }
        }
    }
}
