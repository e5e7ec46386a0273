/*
 * Listener that injects a RegisterActivity the first time its context becomes available, then
 * marks the activity as injected so it does not happen again.
 */
package com.dradario.relaxoplayer.ui;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

class Hilt_RegisterActivity$1 implements OnContextAvailableListener {
    public final Hilt_RegisterActivity activity;

    public Hilt_RegisterActivity$1(Hilt_RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onContextAvailable(Context context) {
        Hilt_RegisterActivity activity = this.activity;
        // Setting the flag before the injector call means a repeated context callback is a no-op;
        // the casts throw ClassCastException if the activity is not a RegisterActivity.
        if (!activity.injected) {
            activity.injected = true;
            RegisterActivity_GeneratedInjector injector = (RegisterActivity_GeneratedInjector) activity.generatedComponent();
            RegisterActivity registerActivity = (RegisterActivity) activity;
            injector.injectRegisterActivity(registerActivity);
        }
    }
}
