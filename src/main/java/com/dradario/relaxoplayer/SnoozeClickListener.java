/*
 * On any dialog button, hands a non-empty key to the waypoint service and sets its next prompt
 * five minutes after baseTime.
 */
package com.dradario.relaxoplayer;

import android.content.DialogInterface;

public final class SnoozeClickListener implements DialogInterface.OnClickListener {

    public final String key;
    public final long baseTime;

    public SnoozeClickListener(String key, long baseTime) {
        this.key = key;
        this.baseTime = baseTime;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // An empty key skips handleKey but still snoozes; baseTime is fixed when the listener is
        // built, so the delay counts from then, not from the click.
        if (!"".equals(key)) PlayerActivity.movementMenu.waypointService.handleKey(key);
        // Next prompt five minutes later
        PlayerActivity.movementMenu.waypointService.nextPromptTime = baseTime + 300000;
    }
}
