/*
 * Serializable pair of email and password strings, immutable and compared by value.
 */
package com.dradario.relaxoplayer.models

import kotlinx.serialization.Serializable

@Serializable
data class User (val email: String, val password: String)
