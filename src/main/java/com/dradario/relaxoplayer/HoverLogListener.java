/*
 * Logs each hover event over a view at debug level and returns false, so the event is not consumed
 * and other handling still runs.
 */
package com.dradario.relaxoplayer;

import android.view.MotionEvent;
import android.view.View;

import timber.log.Timber;

public final class HoverLogListener implements View.OnHoverListener {
    @Override
    public final boolean onHover(View v, MotionEvent event) {
        Timber.d("testSoftCloudTrigger onHover " + event);
        return false;
    }
}
