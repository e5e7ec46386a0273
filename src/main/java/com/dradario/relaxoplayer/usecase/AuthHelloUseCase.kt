/*
 * Holds an injected RemoteRepository but declares no body or methods.
 */
package com.dradario.relaxoplayer.usecase

import com.dradario.relaxoplayer.remote.RemoteRepository

import javax.inject.Inject

class AuthHelloUseCase @Inject constructor(
    private val remoteRepository: RemoteRepository
)
