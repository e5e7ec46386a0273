package com.dradario.relaxoplayer;

import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

@Singleton
public abstract class TreePlayer_HiltComponents$SingletonC implements TreePlayer_GeneratedInjector, 
    ActivityRetainedComponentManager.ActivityRetainedComponentBuilderEntryPoint, 
    GeneratedComponent {
}
