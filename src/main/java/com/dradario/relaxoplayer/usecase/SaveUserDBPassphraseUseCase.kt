/*
 * Runs a repository database reset with the given password on the IO dispatcher, wrapped in a cold
 * Flow that does nothing until collected.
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

class SaveUserDBPassphraseUseCase @Inject constructor(private val localRepository: LocalRepository) {

    operator fun invoke(password: String): Flow<Unit> = flow {
        localRepository.resetDatabase(password)
        // Reached only if the reset returns; on failure, catch logs the message and the flow
        // completes without emitting.
        emit(Unit)
    }.catch { error ->
        Log.e("Error", error.message ?: "")
    }.flowOn(Dispatchers.IO)
}
