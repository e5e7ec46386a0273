/*
 * Base AppCompatActivity that wires Hilt dependency injection and Hilt view-model support into
 * AccountActivity. The constructor registers a listener that, once a context exists, calls
 * generatedComponent() and injects the subclass. generatedComponent() and onCreate share one
 * lazily built ActivityComponentManager, guarded by componentManagerLock. onCreate takes the
 * manager's SavedStateHandleHolder, and onDestroy clears it; onDestroy stays overridable here.
 */
package com.dradario.relaxoplayer.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class Hilt_AccountActivity extends AppCompatActivity implements GeneratedComponentManager {

    public SavedStateHandleHolder savedStateHandleHolder;

    // Created lazily with double-checked locking
    public volatile ActivityComponentManager componentManager;

    public final Object componentManagerLock = new Object();

    /**
     * Read and set only by the context listener, and never reset, so injection runs at most once
     * per activity instance.
     */
    public boolean injected = false;

    public Hilt_AccountActivity() {
        super();
        addOnContextAvailableListener(new Hilt_AccountActivity$1(this));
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
        return DefaultViewModelFactories.getActivityFactory(this,
                super.getDefaultViewModelProviderFactory());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the application is not a Hilt component manager, this block is skipped,
        // savedStateHandleHolder stays null and onDestroy has nothing to clear.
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
            // Extras are set only while the holder reports itself invalid, so a holder that is
            // already valid keeps the extras it has.
            if (holder.isInvalid()) {
                holder.setExtras(getDefaultViewModelCreationExtras());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (savedStateHandleHolder != null) {
            savedStateHandleHolder.clear();
        }
    }
}
