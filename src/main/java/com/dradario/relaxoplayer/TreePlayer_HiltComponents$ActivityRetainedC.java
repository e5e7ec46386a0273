/*
 * Component that outlives configuration changes within an activity. It gives out the builder for
 * the activity component and exposes the lifecycle Hilt uses for retained objects. The singleton
 * component provides this component's own builder.
 */
package com.dradario.relaxoplayer;

import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.internal.GeneratedComponent;

public abstract class TreePlayer_HiltComponents$ActivityRetainedC implements ActivityRetainedComponent, 
    ActivityComponentManager.ActivityComponentBuilderEntryPoint, 
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, 
    GeneratedComponent {
}
