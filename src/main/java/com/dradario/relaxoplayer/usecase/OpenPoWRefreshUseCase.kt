/*
 * Runs the remote proof-of-work refresh in a cold flow on the IO dispatcher, emitting its Boolean
 * result once for each collection.
 */
package com.dradario.relaxoplayer.usecase

import android.util.Log
import com.dradario.relaxoplayer.remote.RemoteRepository
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class OpenPoWRefreshUseCase @Inject constructor(
    private val remoteRepository: RemoteRepository,
) {
    operator fun invoke(): Flow<Boolean> = flow {
        emit(remoteRepository.refreshProofOfWork())
    }.catch {
        Log.e("Error", it.message.orEmpty())
    }.flowOn(Dispatchers.IO)
}
