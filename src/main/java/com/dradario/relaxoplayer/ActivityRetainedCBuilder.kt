/*
 * Collects the SavedStateHandleHolder that Hilt requires for an activity-retained component and
 * builds that component as a child of the singleton component. The holder must be set first.
 */
package com.dradario.relaxoplayer

import dagger.hilt.android.components.ActivityRetainedComponent
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.managers.SavedStateHandleHolder
import dagger.internal.Preconditions

internal class `DaggerTreePlayer_HiltComponents_SingletonC$ActivityRetainedCBuilder`(val singletonCImpl: `DaggerTreePlayer_HiltComponents_SingletonC$SingletonCImpl`) :
    ActivityRetainedComponentBuilder {
  var savedStateHandleHolder: SavedStateHandleHolder? = null

  override
  fun savedStateHandleHolder(savedStateHandleHolder: SavedStateHandleHolder?): ActivityRetainedComponentBuilder {
    this.savedStateHandleHolder = savedStateHandleHolder
    return this
  }

  override fun build(): ActivityRetainedComponent {
    // Throws if the holder was never set or was set to null, since the setter accepts null. The
    // built component takes only the singleton component.
    Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder::class.java)
    return `DaggerTreePlayer_HiltComponents_SingletonC$ActivityRetainedCImpl`(singletonCImpl)
  }
}
