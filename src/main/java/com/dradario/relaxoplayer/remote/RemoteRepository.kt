/*
 * Declares the suspending network calls the app uses, from text fetches and chunk uploads to
 * proof-of-work refresh, reachability checks and account access.
 */
package com.dradario.relaxoplayer.remote

import com.dradario.relaxoplayer.models.ImageTriple
import com.dradario.relaxoplayer.models.RegisterUser
import com.dradario.relaxoplayer.models.User
import com.dradario.relaxoplayer.models.WindyChunk

import io.ktor.client.statement.HttpResponse

import java.io.Serializable

interface RemoteRepository {
    suspend fun fetchData(url: String): String

    suspend fun sendChunk(windyChunk: WindyChunk): List<ImageTriple>

    suspend fun refreshProofOfWork(): Boolean

    suspend fun isServerReachable(): Boolean

    /**
     * Login and registration return the raw HttpResponse, so callers must check status and body
     * themselves.
     */
    suspend fun loginUser(user: User): HttpResponse

    suspend fun registerUser(user: RegisterUser): HttpResponse
}
