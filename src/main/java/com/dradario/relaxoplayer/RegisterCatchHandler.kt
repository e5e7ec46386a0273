package com.dradario.relaxoplayer

import com.dradario.relaxoplayer.models.RegisterUser
import com.dradario.relaxoplayer.models.User
import kotlinx.coroutines.flow.catch
import kotlin.jvm.internal.Ref
import timber.log.Timber

class RegisterCatchHandler(
    private val model: MainViewModel,
    private val user: RegisterUser,
    private val done: Ref.BooleanRef
) {
    // A failed registration is treated as an existing account, so log in with the same credentials instead
    suspend fun handle() {
        Timber.e("Registration failed, assuming existing")
        val user1 = User(user.username, user.password)
        // On success RegisterTokenCollector stores the token and sets done.
        model.loginUseCase(user1)
            .catch(loginErrorHandler(model))
            .collect(RegisterTokenCollector(model, user, done))
    }
}
