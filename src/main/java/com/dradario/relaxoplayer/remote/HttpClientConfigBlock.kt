/*
 * Sets up a Ktor client whose requests all target the base URL with JSON headers, and installs
 * logging, timeouts, JSON negotiation and bearer authentication. Tokens and user run values are
 * read from LocalService and saved back to it. When Ktor asks for new tokens, the refresh block
 * posts the stored refresh token to app/refresh and hands the saved result back, or logs out when
 * refreshing cannot succeed.
 */
package com.dradario.relaxoplayer.remote

import android.util.Log
import com.dradario.relaxoplayer.local.LocalService
import com.dradario.relaxoplayer.models.Token
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.timeout
import io.ktor.client.request.accept
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

internal class HttpClientConfigBlock(
    private val baseUrl: String,
    private val localService: LocalService,
) : (HttpClientConfig<*>) -> Unit {

    override fun invoke(configBlock: HttpClientConfig<*>) {
        // Relative paths such as app/refresh resolve against baseUrl.
        configBlock.defaultRequest {
            url(baseUrl)
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
        }

        configBlock.install(Logging, LoggingConfigurer)

        // These are client-wide limits, and the refresh request overrides them with
        // DefaultTimeouts.
        configBlock.install(HttpTimeout, TimeoutConfigurer)

        configBlock.install(ContentNegotiation, ContentNegotiationConfigurer)

        configBlock.install(Auth) {
            bearer {
                refreshTokens {
                    val refreshToken = localService.getRefreshToken()
                    val lastUsername = localService.getLastUserRun()
                    val currentUsername = localService.getUserRun()
                    // Stores the current user run whenever it differs from the last stored one.
                    val adBlocked = if (currentUsername.isNullOrEmpty()) {
                        ""
                    } else {
                        // The comparison is case-sensitive, so a stored "ABC" against a current
                        // "abc" is saved again.
                        if (lastUsername.isNullOrEmpty() || !lastUsername.equals(currentUsername, false)) {
                            localService.saveUserLastRun(currentUsername)
                        }
                        currentUsername
                    }
                    // Without a refresh token the session cannot be renewed, so the user is logged
                    // out and null leaves Ktor no tokens to retry with.
                    if (refreshToken.isNullOrEmpty()) {
                        Log.e("HttpClient", "no token to refresh")
                        localService.logout()
                        return@refreshTokens null
                    }
                    Log.d("HttpClient", "using token to refresh")
                    // It is read before the request so that a failed refresh can fall back to the
                    // current pair.
                    val oldBearer = localService.getBearerToken()
                    // It is declared outside the try so the catch block can check the status of a
                    // response that arrived but failed to decode.
                    var refreshResponse: HttpResponse? = null
                    try {
                        Log.d("HttpClient", "bearerToken on disk file")
                        val res = client.post {
                            // Marks the call so the Auth plugin does not try to refresh tokens for
                            // this request itself.
                            markAsRefreshTokenRequest()
                            url("app/refresh")
                            parameter("refreshToken", refreshToken)
                            parameter("adsBlocked", adBlocked)
                            timeout(DefaultTimeouts)
                        }
                        refreshResponse = res
                        Log.d("HttpClient", "Request Headers: ${res.headers}")
                        Log.d("HttpClient", "Response universal: ${response.status}")
                        Log.d("HttpClient", "Response of any kind: ${res.status}")
                        // The body is decoded through JSON content negotiation, and a body that
                        // does not fit Token throws into the catch.
                        val newTokens: Token = res.body()
                        Log.d("HttpClient", "got back from server")
                        // Both tokens are stored before Ktor receives them, so the stored pair
                        // matches the one used for the retry.
                        localService.saveRefreshToken(newTokens.refreshToken)
                        localService.saveBearerToken(newTokens.accessToken)
                        return@refreshTokens BearerTokens(newTokens.accessToken, newTokens.refreshToken)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e("HttpClient", "err refreshing tokenistas")
                        // Only an unauthorized refresh logs out, while network errors, timeouts
                        // and decode failures keep the session.
                        if (refreshResponse?.status == HttpStatusCode.Unauthorized) {
                            localService.logout()
                            return@refreshTokens null
                        }
                        // Returns the old pair, with an empty access token if none was stored.
                        return@refreshTokens BearerTokens(oldBearer?:"", refreshToken)
                    }
                }
            }
        }
    }
}
