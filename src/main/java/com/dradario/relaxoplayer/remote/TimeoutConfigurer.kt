/*
 * Sets the client-wide timeouts: 15 seconds for a whole request, 9 seconds to connect and 8
 * seconds between socket packets.
 */
package com.dradario.relaxoplayer.remote

import io.ktor.client.plugins.HttpTimeout

internal object TimeoutConfigurer : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {

        config.requestTimeoutMillis = 15_000
        config.connectTimeoutMillis = 9_000
        config.socketTimeoutMillis = 8_000

    }
}
