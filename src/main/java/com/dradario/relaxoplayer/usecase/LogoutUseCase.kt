/*
 * Reports, as a one-shot Flow on the IO dispatcher, whether the local repository has a pending
 * update.
 */
package com.dradario.relaxoplayer.usecase

import com.dradario.relaxoplayer.local.LocalRepository

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class LogoutUseCase @Inject constructor(
    private val  localRepo: LocalRepository
) {
    fun logout(): Flow<Boolean> = flow {
           // Nothing catches failures here, so exceptions from the local check reach the
           // collector.
           val res=localRepo.isPendingUpdate()
        emit(res)
        }.flowOn(Dispatchers.IO)

    }
