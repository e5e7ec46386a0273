/*
 * Finishes the chooser activity when its dialog is cancelled, such as by the back key or a touch
 * outside; whatever mode is given, the result is the same finish call.
 */
package com.dradario.relaxoplayer;

import android.content.DialogInterface;

public final class FinishOnCancelListener implements DialogInterface.OnCancelListener {
    public final MediaStoreChooserActivity activity;
    public final int mode;
    public FinishOnCancelListener(MediaStoreChooserActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (mode) {
            case 0:
                activity.finish();
                break;
            default:
                activity.finish();
                break;
        }
    }
}
