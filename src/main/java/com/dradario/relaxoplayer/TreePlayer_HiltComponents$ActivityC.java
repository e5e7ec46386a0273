/*
 * Activity-scoped Hilt component. Because it extends each activity's generated injector, it can
 * inject PlayerActivity, AccountActivity, RegisterActivity and SignInActivity, and it supplies
 * their default view-model factories. Dagger generates the concrete class, and the
 * activity-retained component hands out its builder.
 */
package com.dradario.relaxoplayer;

import com.dradario.relaxoplayer.ui.AccountActivity_GeneratedInjector;
import com.dradario.relaxoplayer.ui.RegisterActivity_GeneratedInjector;
import com.dradario.relaxoplayer.ui.SignInActivity_GeneratedInjector;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponent;

public abstract class TreePlayer_HiltComponents$ActivityC implements PlayerActivity_GeneratedInjector, 
    AccountActivity_GeneratedInjector, 
    RegisterActivity_GeneratedInjector, 
    SignInActivity_GeneratedInjector, 
    ActivityComponent, 
    DefaultViewModelFactories.ActivityEntryPoint, 
    GeneratedComponent {
}
