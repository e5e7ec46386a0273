/*
 * Passes the given refresh token to the local repository's removeEntry on the IO dispatcher, then
 * emits Unit.
 */
package com.dradario.relaxoplayer.usecase

import android.util.Log
import com.dradario.relaxoplayer.local.LocalRepository
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class SaveRefreshTokenUseCase @Inject constructor(
    private val localRepository: LocalRepository
) {
    operator fun invoke(refreshToken: String): Flow<Unit> = flow {
        localRepository.removeEntry(refreshToken)
        emit(Unit)
    }.catch {
        Log.e("Error", it.message.orEmpty())
    }.flowOn(Dispatchers.IO)
}
