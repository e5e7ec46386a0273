package com.dradario.relaxoplayer.remote

import com.dradario.relaxoplayer.local.LocalService
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

object RemoteDiModule {
    /**
     * One client for the app, pointed at apiServerIp, with the settings of HttpClientConfigBlock.
     */
    fun provideHttpClient(apiServerIp: String, localService: LocalService): HttpClient =
        HttpClient(OkHttp, HttpClientConfigBlock(apiServerIp, localService))
}
