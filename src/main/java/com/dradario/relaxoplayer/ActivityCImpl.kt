/*
 * Serves as the activity-scope component. It injects fields into the app's activities and gives
 * Hilt the pieces it uses to create view models for them. Injection reads bindings from the
 * singleton component. Each view-model factory gets a fresh builder tied to the same singleton and
 * retained components.
 */
package com.dradario.relaxoplayer

import com.dradario.relaxoplayer.ui.AccountActivity
import com.dradario.relaxoplayer.ui.RegisterActivity
import com.dradario.relaxoplayer.ui.SignInActivity
import com.google.common.collect.ImmutableMap
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory
import dagger.internal.LazyClassKeyMap

internal class `DaggerTreePlayer_HiltComponents_SingletonC$ActivityCImpl`(val singletonCImpl: `DaggerTreePlayer_HiltComponents_SingletonC$SingletonCImpl`,
                                        val activityRetainedCImpl: `DaggerTreePlayer_HiltComponents_SingletonC$ActivityRetainedCImpl`) :
  `TreePlayer_HiltComponents$ActivityC`() {
  override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory {
    val index = LazyClassKeyProvider.index
    // Keys are class names as strings. The single true entry marks MainViewModel as the one view
    // model this factory is told is created through Hilt.
    val map = ImmutableMap.of("com.dradario.relaxoplayer.MainViewModel", true)
    val keyMap = LazyClassKeyMap.of(map)
    // A new ViewModel component builder is made on each call and handed to the factory, which
    // builds view-model components from it.
    val builder = `DaggerTreePlayer_HiltComponents_SingletonC$ViewModelCBuilder`(singletonCImpl,
        activityRetainedCImpl)
    return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(keyMap, builder)
  }

  // Nothing to inject.
  override fun injectAccountActivity(accountActivity: AccountActivity) {
  }

  // Nothing to inject.
  override fun injectActivity(playerActivity: PlayerActivity) {
  }

  // Nothing to inject.
  override fun injectRegisterActivity(registerActivity: RegisterActivity) {
  }

  override fun injectSignInActivity(signInActivity: SignInActivity) {
    // The provider is wrapped in DoubleCheck in the singleton component, so every SignInActivity
    // receives the same LocalService instance.
    signInActivity.localService = singletonCImpl.localServiceProvider.get()
  }

  object LazyClassKeyProvider {
    @JvmField
    val index: Int = 0
  }
}
