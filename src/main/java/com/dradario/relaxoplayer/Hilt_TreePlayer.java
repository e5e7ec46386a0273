/*
 * Application base class whose Hilt singleton component is built when first asked for, by an
 * ApplicationComponentManager whose supplier wraps this application in an
 * ApplicationContextModule. onCreate injects the TreePlayer once, guarded by the injected flag,
 * and only then calls super.onCreate.
 */
package com.dradario.relaxoplayer;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class Hilt_TreePlayer extends Application implements GeneratedComponentManager {
    public boolean injected = false;
    public final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
        @Override
        public final Object get() {
            DaggerTreePlayer_HiltComponents_SingletonC$Builder daggerTreePlayer_HiltComponents_SingletonC$Builder = new DaggerTreePlayer_HiltComponents_SingletonC$Builder();
            ApplicationContextModule applicationContextModule = new ApplicationContextModule(Hilt_TreePlayer.this);
            return new DaggerTreePlayer_HiltComponents_SingletonC$SingletonCImpl(applicationContextModule);
        }
    });

    @Override
    public final Object generatedComponent() {
        return this.componentManager.generatedComponent();
    }

    @Override
    public final void onCreate() {
        // onCreate is final, so a subclass cannot skip this injection, and its fields are set
        // before super.onCreate runs.
        if (!this.injected) {
            this.injected = true;
            TreePlayer_GeneratedInjector injector = (TreePlayer_GeneratedInjector) generatedComponent();
            TreePlayer treePlayer = (TreePlayer) this;
            injector.injectTreePlayer(treePlayer);
        }
        super.onCreate();
    }
}
