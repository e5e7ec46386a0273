/*
 * Finishes the fallback path, where a failed registration was retried as a login: for each token,
 * it publishes login, kept-login and register success, then stores the bearer token, refresh
 * token, saved-user flag and database passphrase.
 */
package com.dradario.relaxoplayer

import com.dradario.relaxoplayer.classes.LoginStatus
import com.dradario.relaxoplayer.models.RegisterUser
import com.dradario.relaxoplayer.models.Token
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect
import kotlin.jvm.internal.Ref
import timber.log.Timber

class RegisterTokenCollector(
    private val model: MainViewModel,
    private val user: RegisterUser,
    private val done: Ref.BooleanRef
) : FlowCollector<Token> {
    override suspend fun emit(token: Token) {
        Timber.e("RegistrationLoginUpgrade successful")
        // Unlike RegisterSuccessCollector, the statuses go out before the tokens are saved, so
        // they are visible before the saves below run.
        model.mutableLoginStatus.emit(LoginStatus.Success("Login successful"))
        model.mutableKeepLoginStatus.value = LoginStatus.Success(user.username)
        model.mutableRegisterStatus.emit(RegisterStatus.Success("RegisterLogin successful"))
        model.saveBearerTokenUseCase(token.expiry, token.accessToken).collect()
        model.saveRefreshTokenUseCase(token.refreshToken).collect()
        model.saveUserUseCase(user.username, true).collect()
        model.saveUserDBPassphraseUseCase(user.password).collect()
        done.element = true
    }
}
