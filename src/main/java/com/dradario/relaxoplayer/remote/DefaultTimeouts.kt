/*
 * Sets the request, socket and connect timeouts to the same 25 seconds, and is applied per call to
 * the token refresh request.
 */
package com.dradario.relaxoplayer.remote

import io.ktor.client.plugins.HttpTimeout

internal object DefaultTimeouts : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        // 25 × 1,000 = 25,000 milliseconds.
        val longMills = 25L * 1_000
        config.requestTimeoutMillis = longMills
        config.socketTimeoutMillis = longMills
        config.connectTimeoutMillis = longMills
    }
}
