/*
 * Collects the SavedStateHandle and ViewModelLifecycle that Hilt supplies for one view model. It
 * then builds a ViewModel component that reads bindings from the singleton and activity-retained
 * components. Both setters return this, so calls chain in either order, but both values must be
 * non-null before build().
 */
package com.dradario.relaxoplayer

import androidx.lifecycle.SavedStateHandle
import dagger.hilt.android.ViewModelLifecycle
import dagger.hilt.android.components.ViewModelComponent
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl
import dagger.internal.Preconditions

internal class `DaggerTreePlayer_HiltComponents_SingletonC$ViewModelCBuilder`(val singletonCImpl: `DaggerTreePlayer_HiltComponents_SingletonC$SingletonCImpl`,
                                            val activityRetainedCImpl: `DaggerTreePlayer_HiltComponents_SingletonC$ActivityRetainedCImpl`) :
    ViewModelComponentBuilder {
  var savedStateHandle: SavedStateHandle? = null

  var viewModelLifecycle: ViewModelLifecycle? = null

  override
  fun viewModelLifecycle(viewModelLifecycle: ViewModelLifecycle?): ViewModelComponentBuilder  {
    this.viewModelLifecycle = viewModelLifecycle
    return this
  }

  override
  fun savedStateHandle(handle: SavedStateHandle?): ViewModelComponentBuilder  {
    this.savedStateHandle = handle
    return this
  }

  override fun build(): ViewModelComponent {
    // Each check throws if its value is missing. Because the setters accept null, a null handle or
    // lifecycle also fails here. The built component is given only the parent components, not
    // these two values.
    Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle::class.java)
    Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle::class.java)
    return `DaggerTreePlayer_HiltComponents_SingletonC$ViewModelCImpl`(singletonCImpl, activityRetainedCImpl)
  }
}
