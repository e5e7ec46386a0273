/*
 * Swallows every touch event it receives by reporting it handled, so nothing else acts on it.
 */
package com.dradario.relaxoplayer;

import android.view.MotionEvent;
import android.view.View;

public final class ConsumeTouchListener implements View.OnTouchListener {

    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        return true;
    }

}
