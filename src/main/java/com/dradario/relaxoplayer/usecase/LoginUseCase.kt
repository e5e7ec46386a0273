/*
 * Logs a user in through the remote repository and turns the HTTP response into a one-shot Token
 * flow on the IO dispatcher, with status-based error handling when the body cannot be decoded as a
 * Token.
 */
package com.dradario.relaxoplayer.usecase

import com.dradario.relaxoplayer.models.Token
import com.dradario.relaxoplayer.models.User
import com.dradario.relaxoplayer.remote.RemoteRepository

import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode

import javax.inject.Inject

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class LoginUseCase @Inject constructor(
    private val  remoteRepository: RemoteRepository
) {
    operator fun invoke(user: User): Flow<Token> = flow {
        val response = remoteRepository.loginUser(user)
        try {
            val token = response.body<Token>()
            emit(token)
        } catch (e: Exception) {
            // A 200 response whose body fails to decode ends the flow silently, with no emission.
            if (response.status.value.equals(HttpStatusCode.OK.value)) {
                return@flow
            }
            val body = response.bodyAsText(Charsets.UTF_8)
            // For example, a 401 with the body "bad credentials" throws "bad credentials 401
            // Unauthorized".
            if (body.isNotEmpty()) {
                throw Exception("${body} ${response.status.toString()}")
            } else {
                throw Exception(response.status.toString())
            }
        }
    }.flowOn(Dispatchers.IO)

    }
