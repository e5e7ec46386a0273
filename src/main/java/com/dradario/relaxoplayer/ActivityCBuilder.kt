/*
 * Collects the Activity for one activity-scope Dagger component and builds that component, linking
 * it to the singleton and activity-retained components it was created from. activity() must be
 * called before build().
 */
package com.dradario.relaxoplayer

import android.app.Activity
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.internal.builders.ActivityComponentBuilder
import dagger.internal.Preconditions

internal class `DaggerTreePlayer_HiltComponents_SingletonC$ActivityCBuilder`(val singletonCImpl: `DaggerTreePlayer_HiltComponents_SingletonC$SingletonCImpl`,
                                           val activityRetainedCImpl: `DaggerTreePlayer_HiltComponents_SingletonC$ActivityRetainedCImpl`) :
    ActivityComponentBuilder {
  var activity: Activity? = null

  override fun activity(activity: Activity): ActivityComponentBuilder {
    this.activity = activity
    return this
  }

  override fun build(): ActivityComponent {
    // checkBuilderRequirement throws when activity was never set, so build() cannot succeed before
    // activity(). The built component is given only the two parent components.
    Preconditions.checkBuilderRequirement(activity, Activity::class.java)
    return `DaggerTreePlayer_HiltComponents_SingletonC$ActivityCImpl`(singletonCImpl, activityRetainedCImpl)
  }
}
