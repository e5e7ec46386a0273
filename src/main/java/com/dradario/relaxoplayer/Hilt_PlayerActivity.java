/*
 * Base activity that builds a Hilt ActivityComponentManager on first need and hands out its
 * component, with Hilt's view-model factory wrapping the default one. The constructor registers a
 * context-available listener that injects the activity once. onCreate creates the manager if the
 * application itself is a component manager, keeps its SavedStateHandleHolder and gives it
 * creation extras when it is invalid. onDestroy clears that holder.
 */
package com.dradario.relaxoplayer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;

abstract class Hilt_PlayerActivity extends AppCompatActivity implements GeneratedComponentManager {
    /**
     * Volatile so the double-checked locking in generatedComponent and onCreate sees a fully built
     * manager from another thread, and only one manager is ever created.
     */
    public volatile ActivityComponentManager componentManager;
    public final Object componentManagerLock = new Object();
    public SavedStateHandleHolder savedStateHandleHolder;
    public boolean injected = false;

    public Hilt_PlayerActivity() {
        addOnContextAvailableListener(new Hilt_PlayerActivity$1(this));
    }

    @Override
    public final Object generatedComponent() {
        if (componentManager == null) {
            synchronized (componentManagerLock) {
                if (componentManager == null) {
                    componentManager = new ActivityComponentManager(this);
                }
            }
        }
        return componentManager.generatedComponent();
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // If the application is not a component manager, no holder is fetched and
        // savedStateHandleHolder stays null, which onDestroy checks before clearing.
        if (getApplication() instanceof GeneratedComponentManager) {
            if (componentManager == null) {
                synchronized (componentManagerLock) {
                    if (componentManager == null) {
                        componentManager = new ActivityComponentManager(this);
                    }
                }
            }
            SavedStateHandleHolder holder = componentManager.getSavedStateHandleHolder();
            this.savedStateHandleHolder = holder;
            // Only an invalid holder is given extras; a valid holder is kept as it is.
            if (holder.isInvalid()) {
                holder.setExtras(getDefaultViewModelCreationExtras());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SavedStateHandleHolder savedStateHandleHolder = this.savedStateHandleHolder;
        if (savedStateHandleHolder != null) {
            savedStateHandleHolder.clear();
        }
    }
}
