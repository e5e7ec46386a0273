/*
 * Handles each token the registration flow emits: logs its expiry, then stores the bearer token,
 * refresh token, user identity and database passphrase in that order, and finally publishes
 * success. Each save flow is collected to completion before the next one starts, so a save that
 * throws ends the sequence.
 */
package com.dradario.relaxoplayer

import android.util.Log

import com.dradario.relaxoplayer.models.RegisterUser
import com.dradario.relaxoplayer.models.Token

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

class RegisterOnlyCollector(
    private val viewModel: MainViewModel,
    private val user: RegisterUser,
    private val flag: Ref.BooleanRef,
) : FlowCollector<Token> {
    override suspend fun emit(value: Token) {
        Log.d(
            "Registration",
            logAndBuild(
                "Registration successful",
                arrayOf(),
                "Successful, login token expires "
            ).append(value.expiry).toString()
        )
        viewModel.saveBearerTokenUseCase(value.expiry, value.accessToken).collect()
        viewModel.saveRefreshTokenUseCase(value.refreshToken).collect()
        // Username takes priority over email. If both are empty, no user is saved.
        if (user.username.isNotEmpty()) {
            viewModel.saveUserUseCase(user.username, true).collect()
        } else if (user.email.isNotEmpty()) {
            viewModel.saveUserUseCase(user.email, true).collect()
        }
        viewModel.saveUserDBPassphraseUseCase(user.password).collect()

        viewModel.mutableRegisterStatus.emit(
            RegisterStatus.Success("Registration successful")
        )
        viewModel.mutableRegisterOnlyStatus.value = RegisterStatus.Success(user.email)

        // Set last, so true means every save and status update finished without throwing.
        flag.element = true
    }
}
