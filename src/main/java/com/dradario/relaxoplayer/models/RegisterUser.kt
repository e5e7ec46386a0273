/*
 * Holds registration fields for kotlinx serialization; adid must appear in decoded input despite
 * having a default.
 */
package com.dradario.relaxoplayer.models

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class RegisterUser (
    val name: String,
    val username: String,
    val password: String,
    val email: String,
    val guest: Boolean,
    val did: String?,
    @Required val adid: String? = ""
)
