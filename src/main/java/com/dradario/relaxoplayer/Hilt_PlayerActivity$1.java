/*
 * Listener that Hilt_PlayerActivity registers in its constructor; once the activity's context is
 * available it injects the PlayerActivity through the component's injector, and the injected flag
 * stops any second injection.
 */
package com.dradario.relaxoplayer;

import androidx.activity.contextaware.OnContextAvailableListener;

class Hilt_PlayerActivity$1 implements OnContextAvailableListener {
    public final Hilt_PlayerActivity activity;

    public Hilt_PlayerActivity$1(Hilt_PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onContextAvailable(android.content.Context context) {
        Hilt_PlayerActivity activity = this.activity;
        if (!activity.injected) {
            activity.injected = true;
            PlayerActivity_GeneratedInjector injector = (PlayerActivity_GeneratedInjector) activity.generatedComponent();
            PlayerActivity playerActivity = (PlayerActivity) activity;
            injector.injectActivity(playerActivity);
        }
    }
}
