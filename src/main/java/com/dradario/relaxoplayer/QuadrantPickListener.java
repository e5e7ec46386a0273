/*
 * A click handler for one choice in a quadrant-picker dialog. It sends a ManuallySetActiveQuadrant
 * message to the multi-view actor, carrying the current resource name and a quadrant index. It
 * then dismisses the dialog. Type codes 0, 1 and 2 map to the same index, and any other value maps
 * to 3.
 */
package com.dradario.relaxoplayer;

import actor.proto.java.Actors;

import android.app.AlertDialog;
import android.view.View;

import com.dradario.relaxoplayer.actors.ManuallySetActiveQuadrant;

public final class QuadrantPickListener
implements View.OnClickListener {
    public final int type;
    public final AlertDialog dialog;

    /**
     * dialog must be the dialog that holds this button, because every branch dismisses it.
     */
    public QuadrantPickListener(AlertDialog dialog, int type) {
        this.type = type;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0: {
                // The message goes to the actor at the static PlayerActivity.multiViewPid, and the
                // dialog is dismissed only after the send call returns.
                Actors.send(PlayerActivity.multiViewPid, new ManuallySetActiveQuadrant(PlayerActivity.currResourceName, 0));
                this.dialog.dismiss();
                return;
            }
            case 1: {
                Actors.send(PlayerActivity.multiViewPid, new ManuallySetActiveQuadrant(PlayerActivity.currResourceName, 1));
                this.dialog.dismiss();
                return;
            }
            case 2: {
                Actors.send(PlayerActivity.multiViewPid, new ManuallySetActiveQuadrant(PlayerActivity.currResourceName, 2));
                this.dialog.dismiss();
                return;
            }
            default: {
                Actors.send(PlayerActivity.multiViewPid, new ManuallySetActiveQuadrant(PlayerActivity.currResourceName, 3));
                this.dialog.dismiss();
                return;
            }
        }
    }
}
