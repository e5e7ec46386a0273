/*
 * Registers a user remotely and turns the HTTP response into a flow. The flow emits a parsed
 * Token, completes empty on a 200 with no token, or throws otherwise.
 */
package com.dradario.relaxoplayer.usecase

import com.dradario.relaxoplayer.models.RegisterUser
import com.dradario.relaxoplayer.models.Token
import com.dradario.relaxoplayer.remote.RemoteRepository
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class RegisterUseCase @Inject constructor(
    private val remoteRepository: RemoteRepository,
) {
    operator fun invoke(user: RegisterUser): Flow<Token> = flow {
        val response: HttpResponse = remoteRepository.registerUser(user)

        // Parsing comes before any status check, so a body that deserializes as a Token is emitted
        // even on an error status.
        try {
            val token = response.body<Token>()
            emit(token)
            return@flow
        } catch (_: Exception) {
            // Body is not a token; decide by the status code below
        }

        // A 200 whose body is not a token completes the flow without emitting a value.
        if (response.status.value == HttpStatusCode.OK.value) {
            return@flow
        } else {
            val responseString = response.bodyAsText()
            // A 409 with body "taken" throws "taken 409 Conflict", while an empty body gives just
            // "409 Conflict". Nothing here catches it, so it reaches the collector.
            if (responseString.isNotEmpty()) {
                throw Exception("$responseString ${response.status}")
            } else {
                throw Exception("${response.status}")
            }
        }
    }.flowOn(Dispatchers.IO)
}
