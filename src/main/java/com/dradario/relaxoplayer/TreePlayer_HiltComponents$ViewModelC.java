/*
 * View-model component: Hilt creates one for each view model and reads the view-model factories
 * from it.
 */
package com.dradario.relaxoplayer;

import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.internal.GeneratedComponent;

public abstract class TreePlayer_HiltComponents$ViewModelC implements ViewModelComponent, 
    HiltViewModelFactory.ViewModelFactoriesEntryPoint, 
    GeneratedComponent {
}
