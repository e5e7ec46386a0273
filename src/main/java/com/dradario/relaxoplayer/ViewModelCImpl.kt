/*
 * Acts as the per-view-model component that tells Hilt how to create MainViewModel. Hilt looks up
 * a provider in the map from getHiltViewModelMap. That provider builds a MainViewModel whose
 * twelve use cases each wrap the singleton local repository, the remote repository, or both. The
 * repositories come from memoized singleton providers, so every MainViewModel shares them. The use
 * cases and the view model itself are new on each get().
 */
package com.dradario.relaxoplayer

import com.dradario.relaxoplayer.usecase.AuthHelloUseCase
import com.dradario.relaxoplayer.usecase.AuthPelotonAdTriggerUseCase
import com.dradario.relaxoplayer.usecase.AuthWindyUploadUseCase
import com.dradario.relaxoplayer.usecase.GetUserUseCase
import com.dradario.relaxoplayer.usecase.LoginUseCase
import com.dradario.relaxoplayer.usecase.LogoutUseCase
import com.dradario.relaxoplayer.usecase.OpenPoWRefreshUseCase
import com.dradario.relaxoplayer.usecase.RegisterUseCase
import com.dradario.relaxoplayer.usecase.SaveBearerTokenUseCase
import com.dradario.relaxoplayer.usecase.SaveRefreshTokenUseCase
import com.dradario.relaxoplayer.usecase.SaveUserDBPassphraseUseCase
import com.dradario.relaxoplayer.usecase.SaveUserUseCase
import androidx.lifecycle.ViewModel
import com.google.common.collect.ImmutableMap
import dagger.internal.LazyClassKeyMap
import dagger.internal.Provider

internal class `DaggerTreePlayer_HiltComponents_SingletonC$ViewModelCImpl`(val singletonCImpl: `DaggerTreePlayer_HiltComponents_SingletonC$SingletonCImpl`,
                                         activityRetainedCImpl: `DaggerTreePlayer_HiltComponents_SingletonC$ActivityRetainedCImpl`) :
    `TreePlayer_HiltComponents$ViewModelC`() {
  /**
   * This provider is not wrapped in DoubleCheck, so each get() builds a new MainViewModel instead
   * of returning a cached one.
   */
  var mainViewModelProvider: Provider<MainViewModel> = SwitchingProvider<MainViewModel>(this)

  override fun getHiltViewModelMap(): Map<Class<*>, javax.inject.Provider<ViewModel>> {
    val index = LazyClassKeyProvider.index
    // The key is the class name as a string. LazyClassKeyMap.of wraps the map so it can be read
    // with Class keys, matched by class name.
    val map = ImmutableMap.of("com.dradario.relaxoplayer.MainViewModel",
        mainViewModelProvider as javax.inject.Provider<ViewModel>)
    return LazyClassKeyMap.of(map)
  }

  /**
   * Returns an empty map, so this component offers no assisted view-model factories.
   */
  override fun getHiltViewModelAssistedMap(): Map<Class<*>, Any> =
      ImmutableMap.of<Class<*>, Any>()

  object LazyClassKeyProvider {
    @JvmField
    val index: Int = 0
  }

  /**
   * Ignores T and always builds MainViewModel. Every use case gets its repositories from the
   * singleton component. The GetUser, AuthPelotonAdTrigger and AuthWindyUpload use cases receive
   * both the local and the remote repository.
   */
  class SwitchingProvider<T>(val viewModelCImpl: `DaggerTreePlayer_HiltComponents_SingletonC$ViewModelCImpl`) : Provider<T> {
    @Suppress("UNCHECKED_CAST")
    override fun get(): T = MainViewModel(
        LoginUseCase(viewModelCImpl.singletonCImpl.remoteRepositoryProvider.get()),
        LogoutUseCase(viewModelCImpl.singletonCImpl.localRepositoryProvider.get()),
        RegisterUseCase(viewModelCImpl.singletonCImpl.remoteRepositoryProvider.get()),
        SaveBearerTokenUseCase(viewModelCImpl.singletonCImpl.localRepositoryProvider.get()),
        SaveRefreshTokenUseCase(viewModelCImpl.singletonCImpl.localRepositoryProvider.get()),
        AuthHelloUseCase(viewModelCImpl.singletonCImpl.remoteRepositoryProvider.get()),
        OpenPoWRefreshUseCase(viewModelCImpl.singletonCImpl.remoteRepositoryProvider.get()),
        SaveUserUseCase(viewModelCImpl.singletonCImpl.localRepositoryProvider.get()),
        SaveUserDBPassphraseUseCase(viewModelCImpl.singletonCImpl.localRepositoryProvider.get()),
        GetUserUseCase(viewModelCImpl.singletonCImpl.localRepositoryProvider.get(),
            viewModelCImpl.singletonCImpl.remoteRepositoryProvider.get()),
        AuthPelotonAdTriggerUseCase(viewModelCImpl.singletonCImpl.localRepositoryProvider.get(),
            viewModelCImpl.singletonCImpl.remoteRepositoryProvider.get()),
        AuthWindyUploadUseCase(viewModelCImpl.singletonCImpl.localRepositoryProvider.get(),
            viewModelCImpl.singletonCImpl.remoteRepositoryProvider.get())
    ) as T
  }
}
