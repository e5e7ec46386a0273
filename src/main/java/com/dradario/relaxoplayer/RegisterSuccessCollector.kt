/*
 * Handles each token from a successful registration: the bearer token, refresh token, saved-user
 * flag and database passphrase are stored in that order, each save flow collected to completion,
 * so the status updates are published only after storage finishes.
 */
package com.dradario.relaxoplayer

import android.util.Log
import com.dradario.relaxoplayer.classes.LoginStatus
import com.dradario.relaxoplayer.models.RegisterUser
import com.dradario.relaxoplayer.models.Token
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect
import kotlin.jvm.internal.Ref
import timber.log.Timber

class RegisterSuccessCollector(
    private val model: MainViewModel,
    private val user: RegisterUser,
    private val done: Ref.BooleanRef
) : FlowCollector<Token> {
    override suspend fun emit(token: Token) {
        Timber.d("Registration successful")
        Log.d("Registration", "Successful")
        model.saveBearerTokenUseCase(token.expiry, token.accessToken).collect()
        model.saveRefreshTokenUseCase(token.refreshToken).collect()
        model.saveUserUseCase(user.username, true).collect()
        model.saveUserDBPassphraseUseCase(user.password).collect()
        model.mutableRegisterStatus.emit(RegisterStatus.Success("Registration successful"))
        model.mutableRegisterOnlyStatus.value = RegisterStatus.Success(user.email)
        model.mutableKeepLoginStatus.value = LoginStatus.Success(user.username)
        // Sets the BooleanRef shared with the caller to mark that a token was handled.
        done.element = true
    }
}
