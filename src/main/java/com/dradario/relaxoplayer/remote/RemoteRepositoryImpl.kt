/*
 * Implements RemoteRepository by handing each call to the injected RemoteService, with no caching,
 * retries or error handling, so service exceptions reach callers unchanged. Only
 * refreshProofOfWork adds logic, turning the service's string reply into a Boolean.
 */
package com.dradario.relaxoplayer.remote

import com.dradario.relaxoplayer.models.ImageTriple
import com.dradario.relaxoplayer.models.RegisterUser
import com.dradario.relaxoplayer.models.User
import com.dradario.relaxoplayer.models.WindyChunk

import io.ktor.client.statement.HttpResponse

import java.io.Serializable

import javax.inject.Inject

/**
 * RemoteService comes in through constructor injection, so the dependency graph must be able to
 * supply one.
 */
class RemoteRepositoryImpl @Inject constructor(
    private val remoteService: RemoteService,
) : RemoteRepository {

    override suspend fun fetchData(url: String): String {
        return remoteService.fetchData(url)
    }

    override suspend fun sendChunk(windyChunk: WindyChunk): List<ImageTriple> {
        return remoteService.sendChunk(windyChunk)
    }

    /**
     * Always passes false to the service, and only an exact "1" counts as success, so a reply such
     * as "0" or "1\n" gives false.
     */
    override suspend fun refreshProofOfWork(): Boolean {
        // the service answers "1" when the refresh went through
        return remoteService.refreshProofOfWork(false) == "1"
    }

    override suspend fun isServerReachable(): Boolean {
        return remoteService.isServerReachable()
    }

    override suspend fun loginUser(user: User): HttpResponse {
        return remoteService.login(user)
    }

    override suspend fun registerUser(user: RegisterUser): HttpResponse {
        return remoteService.register(user)
    }
}
