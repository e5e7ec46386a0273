/*
 * Sends one WindyChunk through the remote repository and returns the resulting ImageTriple list as
 * a cold, single-emission Flow executed on Dispatchers.IO.
 */
package com.dradario.relaxoplayer.usecase

import com.dradario.relaxoplayer.local.LocalRepository
import com.dradario.relaxoplayer.models.ImageTriple
import com.dradario.relaxoplayer.models.WindyChunk
import com.dradario.relaxoplayer.remote.RemoteRepository

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import timber.log.Timber

class AuthWindyUploadUseCase @Inject constructor(
    private val  localRepository: LocalRepository,
    private val remoteRepository: RemoteRepository
) {
    fun uploadChunk(windyChunk: WindyChunk): Flow<List<ImageTriple>> = flow {
        val response = remoteRepository.sendChunk(windyChunk)
        // Logs only the list size, not the list's contents.
        Timber.d("Emitting result: ${response.size}")
        emit(response)
    }.catch {
        // Upstream failures are logged here and then swallowed, so the collector sees normal
        // completion with no emission.
        e -> Timber.e(e.message?:"")
        Throwable("bad remote response from jserverprocessing")
    }.flowOn(Dispatchers.IO)
}
