package com.dradario.relaxoplayer.remote

import com.dradario.relaxoplayer.local.LocalService
import com.dradario.relaxoplayer.models.ImageTriple
import com.dradario.relaxoplayer.models.RegisterUser
import com.dradario.relaxoplayer.models.User
import com.dradario.relaxoplayer.models.WindyChunk
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.Serializable
import javax.inject.Inject

/**
 * The calls to the app's account server; paths are relative to the client's base URL. Calls made
 * for a signed-in user carry the stored bearer token, and the client's Auth plugin refreshes it
 * when the server answers 401.
 */
class RemoteService @Inject constructor(
    private val httpClient: HttpClient,
    private val localService: LocalService,
) {
    /** What the server hands out for proof of work: its key, its time, whether work is needed. */
    @Serializable
    data class PoWChallenge(val key: String, val epoch: String, val pow: String, val difficulty: Int)

    private fun HttpRequestBuilder.withBearer(token: String?) {
        if (!token.isNullOrEmpty()) bearerAuth(token)
    }

    suspend fun login(user: User): HttpResponse =
        httpClient.post("app/login") { setBody(user) }

    suspend fun register(user: RegisterUser): HttpResponse =
        httpClient.post("app/register") { setBody(user) }

    suspend fun sendChunk(windyChunk: WindyChunk): List<ImageTriple> =
        localService.getBearerToken().let { token ->
            httpClient.post("app/chunk") { withBearer(token); setBody(windyChunk) }.body()
        }

    suspend fun fetchData(name: String): String =
        localService.getBearerToken().let { token ->
            httpClient.get("app/channel") { withBearer(token); parameter("name", name) }.bodyAsText()
        }

    /**
     * Takes a fresh challenge, solves it within 20 s (one level harder when escalate), and sends
     * the answer; the server replies "1" when it accepts it.
     */
    suspend fun refreshProofOfWork(escalate: Boolean): String {
        val bearer = localService.getBearerToken()
        val challenge: PoWChallenge = httpClient.get("app/pow") { withBearer(bearer) }.body()
        localService.saveServerPoWKeyTime(challenge.key, challenge.epoch, challenge.pow, challenge.difficulty)
        val token = localService.getPoWToken(20_000L, escalate) ?: return ""
        return httpClient.post("app/pow") { withBearer(bearer); parameter("token", token) }.bodyAsText()
    }

    suspend fun isServerReachable(): Boolean = try {
        val token = localService.getBearerToken()
        httpClient.get("app/ping") { withBearer(token) }.status == HttpStatusCode.OK
    } catch (e: Exception) {
        false
    }
}
