/*
 * Registers kotlinx JSON serialization with Ktor content negotiation, so request and response
 * bodies are encoded and decoded as JSON.
 */
package com.dradario.relaxoplayer.remote

import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json

internal object  ContentNegotiationConfigurer: (ContentNegotiation.Config) -> Unit {
        override fun invoke(config: ContentNegotiation.Config) {
            config.json()
        }
    }
