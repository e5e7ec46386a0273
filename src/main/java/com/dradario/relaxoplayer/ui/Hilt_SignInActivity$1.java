/*
 * Injects a SignInActivity once, on the first context-available callback, guarded by the
 * activity's injected flag.
 */
package com.dradario.relaxoplayer.ui;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

class Hilt_SignInActivity$1 implements OnContextAvailableListener {
    public final Hilt_SignInActivity activity;

    public Hilt_SignInActivity$1(Hilt_SignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onContextAvailable(Context context) {
        Hilt_SignInActivity activity = this.activity;
        // The flag flips before injection, so later callbacks skip it; the cast fails if the
        // instance is not a SignInActivity.
        if (!activity.injected) {
            activity.injected = true;
            ((SignInActivity_GeneratedInjector) activity.generatedComponent()).injectSignInActivity((SignInActivity) activity);
        }
    }
}
