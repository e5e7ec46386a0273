/*
 * When a dialog is dismissed, sets a flag on the waypoint service reached through PlayerActivity's
 * static movement menu.
 */
package com.dradario.relaxoplayer;

import android.content.DialogInterface;

public final class DismissFlagListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface dialog) {
        PlayerActivity.movementMenu.waypointService.dialogDismissed = true;
    }
}
