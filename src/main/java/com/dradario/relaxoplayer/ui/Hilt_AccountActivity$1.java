/*
 * Injects dependencies into an AccountActivity once its context becomes available, using the
 * activity's shared component and its injected flag.
 */
package com.dradario.relaxoplayer.ui;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

class Hilt_AccountActivity$1 implements OnContextAvailableListener {
    public final Hilt_AccountActivity activity;

    public Hilt_AccountActivity$1(Hilt_AccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onContextAvailable(Context context) {
        Hilt_AccountActivity activity = this.activity;
        // The flag is checked and set before injecting, so any later callback through this
        // listener returns without injecting a second time.
        if (!activity.injected) {
            activity.injected = true;
            AccountActivity_GeneratedInjector injector = (AccountActivity_GeneratedInjector) activity.generatedComponent();
            AccountActivity accountActivity = (AccountActivity) activity;
            injector.injectAccountActivity(accountActivity);
        }
    }
}
