/*
 * Saves a username and enabled flag through the repository on the IO dispatcher, as a cold Flow
 * started only on collection.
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

class SaveUserUseCase @Inject constructor(private val localRepository: LocalRepository) {

    operator fun invoke(username: String, enabled: Boolean): Flow<Unit> = flow {
        localRepository.saveSetting(username, enabled)
        // One Unit follows a successful save; errors are logged by catch, leaving collectors an
        // empty, normally completing flow.
        emit(Unit)
    }.catch { error ->
        Log.e("Error", error.message ?: "")
    }.flowOn(Dispatchers.IO)
}
