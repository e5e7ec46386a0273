/*
 * Root, application-wide singleton component. It injects TreePlayer and exposes the builder for
 * activity-retained components, from which activity components are built in turn.
 */
package com.dradario.relaxoplayer;

import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

@Singleton
public abstract class TreePlayer_HiltComponents$SingletonC implements TreePlayer_GeneratedInjector, 
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, 
    GeneratedComponent {
}
