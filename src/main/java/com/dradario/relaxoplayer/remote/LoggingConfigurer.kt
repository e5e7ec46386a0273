/*
 * Logs request and response lines with their headers, but not bodies, through Android Log at info
 * level under the tag HttpClient.
 */
package com.dradario.relaxoplayer.remote

import android.util.Log
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.http.HttpHeaders

internal object LoggingConfigurer : (Logging.Config) -> Unit {
    override fun invoke(config: Logging.Config) {
        config.level = LogLevel.HEADERS

        // Authorization carries the bearer token, so its value is masked in the log.
        config.sanitizeHeader { header -> header == HttpHeaders.Authorization }

        config.logger = object : Logger {
            override fun log(message: String) {
                Log.i("HttpClient", message)
            }
        }
    }
}
