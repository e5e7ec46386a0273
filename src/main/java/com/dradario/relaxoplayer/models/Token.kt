package com.dradario.relaxoplayer.models

import kotlinx.serialization.Serializable

/**
 * The server's answer to login, register and refresh: both tokens and when the access token
 * expires (epoch millis).
 */
@Serializable
data class Token(val accessToken: String, val refreshToken: String, val expiry: Long)
