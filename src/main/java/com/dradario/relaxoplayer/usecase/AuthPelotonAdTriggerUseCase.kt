/*
 * Exposes one remote fetch, keyed by name, as a cold Flow that runs on the IO dispatcher and emits
 * the response string once per collection.
 */
package com.dradario.relaxoplayer.usecase

import android.util.Log

import com.dradario.relaxoplayer.local.LocalRepository
import com.dradario.relaxoplayer.remote.RemoteRepository

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class AuthPelotonAdTriggerUseCase @Inject constructor(
    private val  localRepository: LocalRepository,
    private val remoteRepository: RemoteRepository
) {
    fun triggerAd(name: String): Flow<String> = flow {
        val response=remoteRepository.fetchData(name)
        emit(response)
    }.catch {
        // Logs the message, or an empty string when it is null, and completes without emitting or
        // rethrowing, so collectors never see the error.
        e-> Log.e("Error",e.message?:"")
    }.flowOn(Dispatchers.IO)


}
