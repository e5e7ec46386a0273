/*
 * Acts as the activity-retained component. It lazily creates one retained lifecycle object and
 * makes activity-component builders that share this component and the singleton component. The
 * self reference lets those child builders receive this instance.
 */
package com.dradario.relaxoplayer

import dagger.hilt.android.ActivityRetainedLifecycle
import dagger.hilt.android.internal.builders.ActivityComponentBuilder
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl
import dagger.internal.DoubleCheck
import dagger.internal.Provider

internal class `DaggerTreePlayer_HiltComponents_SingletonC$ActivityRetainedCImpl`(val singletonCImpl: `DaggerTreePlayer_HiltComponents_SingletonC$SingletonCImpl`) :
    `TreePlayer_HiltComponents$ActivityRetainedC`() {
  val activityRetainedCImpl: `DaggerTreePlayer_HiltComponents_SingletonC$ActivityRetainedCImpl` = this

  lateinit var activityRetainedLifecycleProvider: Provider<ActivityRetainedLifecycle>

  init {
    // DoubleCheck memoizes the first get(), so every call to getActivityRetainedLifecycle returns
    // the same RetainedLifecycleImpl for this component.
    activityRetainedLifecycleProvider =
        DoubleCheck.provider(SwitchingProvider<ActivityRetainedLifecycle>())
  }

  override fun getActivityRetainedLifecycle(): ActivityRetainedLifecycle = activityRetainedLifecycleProvider.get()

  override fun activityComponentBuilder(): ActivityComponentBuilder =
      `DaggerTreePlayer_HiltComponents_SingletonC$ActivityCBuilder`(singletonCImpl, activityRetainedCImpl)

  /**
   * Ignores T and always builds a RetainedLifecycleImpl. The unchecked cast holds only when T is
   * ActivityRetainedLifecycle.
   */
  class SwitchingProvider<T> : Provider<T> {
    @Suppress("UNCHECKED_CAST")
    override fun get(): T = RetainedLifecycleImpl() as T
  }
}
