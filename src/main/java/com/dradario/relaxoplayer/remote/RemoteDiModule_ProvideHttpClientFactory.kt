/*
 * Builds an HttpClient on demand by reading the server address string and a LocalService from
 * their providers and passing both to RemoteDiModule.provideHttpClient. The static helper accepts
 * plain values instead.
 */
package com.dradario.relaxoplayer.remote

import com.dradario.relaxoplayer.local.LocalService

import dagger.internal.Provider

import io.ktor.client.HttpClient

class RemoteDiModule_ProvideHttpClientFactory(
    private val apiServerIpProvider: Provider<String>,
    private val localServiceProvider: Provider<LocalService>,
) : Provider<HttpClient> {

    override fun get(): HttpClient {
        // Both providers are read on every get call, and no client is kept here.
        return createHttpClient(apiServerIpProvider.get(), localServiceProvider.get())
    }

    companion object {
        @JvmStatic
        fun createHttpClient(
            apiServerIp: String,
            localService: LocalService,
        ): HttpClient {
            return RemoteDiModule.provideHttpClient(apiServerIp, localService)
        }
    }
}
