/*
 * Handles each token from the login flow by saving the bearer token with its expiry, the refresh
 * token, the user's email marked as logged in, and the password as the database passphrase, then
 * reporting success.
 */
package com.dradario.relaxoplayer

import com.dradario.relaxoplayer.classes.LoginStatus
import com.dradario.relaxoplayer.models.Token
import com.dradario.relaxoplayer.models.User
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect
import timber.log.Timber

class LoginTokenCollector(private val viewModel: MainViewModel,
    private val user: User) : FlowCollector<Token> {
    override suspend fun emit(value: Token) {
        handleToken(value)
    }
    private suspend fun handleToken(token: Token) {
            Timber.d("Token aquired from server, you are logged in.")
            // Each save flow is collected to completion before the next one starts, so a save that
            // throws stops the chain and no success is published.
            viewModel.saveBearerTokenUseCase(
                token.expiry,
                token.accessToken
            ).collect()
            viewModel.saveRefreshTokenUseCase(
                token.refreshToken
            ).collect()
            viewModel.saveUserUseCase(
                user.email,
                true
            ).collect()
            viewModel.saveUserDBPassphraseUseCase(
                user.password
            ).collect()
            viewModel.mutableLoginStatus.emit(LoginStatus.Success("Login successful"))
        viewModel.mutableKeepLoginStatus.value = LoginStatus.Success(user.email)

    }
}
