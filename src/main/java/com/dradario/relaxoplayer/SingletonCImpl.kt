/*
 * Acts as the application-wide component, holding one memoized provider for each shared binding:
 * local service, remote service, HTTP client, API server URL and the two repositories. Each
 * provider is a SwitchingProvider chosen by id and wrapped in DoubleCheck, so its object is built
 * on the first get() and reused afterwards. Building one binding pulls in its dependencies through
 * the other providers. For example, the first request for RemoteRepository creates RemoteService,
 * then HttpClient, the server URL and LocalService. Activity-retained components are created from
 * here and keep a reference back to it.
 */
package com.dradario.relaxoplayer

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.dradario.relaxoplayer.local.LocalRepository
import com.dradario.relaxoplayer.local.LocalRepositoryImpl
import com.dradario.relaxoplayer.local.LocalService
import com.dradario.relaxoplayer.remote.RemoteDiModule_ProvideHttpClientFactory
import com.dradario.relaxoplayer.remote.RemoteRepository
import com.dradario.relaxoplayer.remote.RemoteRepositoryImpl
import com.dradario.relaxoplayer.remote.RemoteService
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory
import dagger.internal.DoubleCheck
import dagger.internal.Provider
import io.ktor.client.HttpClient
import java.net.URI
import java.net.URISyntaxException

internal class `DaggerTreePlayer_HiltComponents_SingletonC$SingletonCImpl`(val applicationContextModule:
    ApplicationContextModule) : `TreePlayer_HiltComponents$SingletonC`() {
  val singletonCImpl: `DaggerTreePlayer_HiltComponents_SingletonC$SingletonCImpl` = this

  lateinit var localServiceProvider: Provider<LocalService>

  lateinit var apiServerIpProvider: Provider<String>

  lateinit var httpClientProvider: Provider<HttpClient>

  lateinit var remoteServiceProvider: Provider<RemoteService>

  lateinit var remoteRepositoryProvider: Provider<RemoteRepository>

  lateinit var localRepositoryProvider: Provider<LocalRepository>

  init {
    // All fields are assigned here before any get() can run. A SwitchingProvider that read a
    // provider field still unset would throw, because the fields are lateinit. The ids select
    // cases in SwitchingProvider.get and do not follow the assignment order.
    localServiceProvider = DoubleCheck.provider(SwitchingProvider<LocalService>(this, 0))
    apiServerIpProvider = DoubleCheck.provider(SwitchingProvider<String>(this, 4))
    httpClientProvider = DoubleCheck.provider(SwitchingProvider<HttpClient>(this, 3))
    remoteServiceProvider = DoubleCheck.provider(SwitchingProvider<RemoteService>(this, 2))
    remoteRepositoryProvider = DoubleCheck.provider(SwitchingProvider<RemoteRepository>(this, 1))
    localRepositoryProvider = DoubleCheck.provider(SwitchingProvider<LocalRepository>(this, 5))
  }

  override
  fun retainedComponentBuilder(): ActivityRetainedComponentBuilder =
      `DaggerTreePlayer_HiltComponents_SingletonC$ActivityRetainedCBuilder`(singletonCImpl)

  // Nothing to inject.
  override fun injectTreePlayer(treePlayer: TreePlayer): Unit {
  }

  // Creates the binding selected by id.
  class SwitchingProvider<T>(val singletonCImpl: `DaggerTreePlayer_HiltComponents_SingletonC$SingletonCImpl`,
                             val id: Int) : Provider<T> {
    @Suppress("UNCHECKED_CAST")
    override fun get(): T {
      // Ids 0 to 5 match the providers assigned in init. Any other id throws AssertionError.
      when (id) {
        0 -> {
          // A null context becomes a NullPointerException instead of a LocalService built around
          // null.
          val context: Context = ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule)
              ?: throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
          return LocalService(context) as T
        }
        1 -> return RemoteRepositoryImpl(singletonCImpl.remoteServiceProvider.get()) as T
        2 -> return RemoteService(singletonCImpl.httpClientProvider.get(),
            singletonCImpl.localServiceProvider.get()) as T
        // The client is built from the validated server URL and the shared LocalService, so both
        // of those singletons are created first if they do not exist yet.
        3 -> return RemoteDiModule_ProvideHttpClientFactory.createHttpClient(
            singletonCImpl.apiServerIpProvider.get(), singletonCImpl.localServiceProvider.get()) as T
        4 -> {
          val context: Context = ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule)
              ?: throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
          // Reads the packageName + "_preferences" file in mode 0 (Context.MODE_PRIVATE), the same
          // file name PreferenceManager uses for default preferences.
          val sharedPreferences: SharedPreferences =
              context.getSharedPreferences(context.packageName + "_preferences", 0)
          var url: String? = sharedPreferences.getString("api_server_ip",
              "https://api.service.example/")
          // getString is typed as nullable, so a null result also takes the default address.
          if (url == null) {
            url = "https://api.service.example/"
          }
          Log.d("provideApiServerIp", "url: $url")
          // Falls back to the default server when the stored value is not an http(s) URL with a host.
          try {
            val uri = URI(url)
            if (uri.scheme == "http" || uri.scheme == "https") {
              val host = uri.host
              if (host == null || host.length == 0) {
                url = null
              }
            } else {
              url = null
            }
          } catch (e: URISyntaxException) {
            url = null
          }
          // Because this provider is wrapped in DoubleCheck, the URL is read and validated once. A
          // later change to api_server_ip is not seen by this component.
          val validatedUrl = url ?: "https://api.service.example/"
          Log.d("provideApiServerIp", "validatedUrl: $validatedUrl")
          return validatedUrl as T
        }
        // Shares the same LocalService instance that RemoteService and the HTTP client use.
        5 -> return LocalRepositoryImpl(singletonCImpl.localServiceProvider.get()) as T
        else -> throw AssertionError(id)
      }
    }
  }
}
