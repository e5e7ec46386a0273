/*
 * Only logs each focus change of the view it is attached to, with whether focus was gained.
 */
package com.dradario.relaxoplayer;

import android.view.View;

import timber.log.Timber;

public final class SoftCloudFocusListener implements View.OnFocusChangeListener {

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        Timber.d("testSoftCloudTrigger inFocus " + hasFocus);
    }
}
