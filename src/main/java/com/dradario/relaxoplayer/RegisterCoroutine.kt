/*
 * Runs one registration: it emits Loading, stores tokens through RegisterSuccessCollector, and
 * sends upstream flow errors to RegisterCatchHandler, which logs in with the same credentials
 * instead; both paths share the done flag.
 */
package com.dradario.relaxoplayer

import com.dradario.relaxoplayer.classes.LoginStatus
import com.dradario.relaxoplayer.models.RegisterUser
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlin.jvm.internal.Ref
import timber.log.Timber

class RegisterCoroutine(
    private val model: MainViewModel,
    private val user: RegisterUser,
    private val done: Ref.BooleanRef
) {
    suspend fun run() {
        model.mutableRegisterStatus.emit(RegisterStatus.Loading)
        try {
            model.registerUseCase(user)
                .catch { RegisterCatchHandler(model, user, done).handle() }
                .collect(RegisterSuccessCollector(model, user, done))
        } catch (e: Exception) {
            // Reached only when collecting or the fallback itself throws, because the flow's catch
            // operator handles upstream errors alone.
            Timber.d("Registration error: ${e.localizedMessage}")
            model.mutableRegisterStatus.emit(RegisterStatus.Failure(e))
            model.mutableKeepLoginStatus.value = LoginStatus.Failure(e)
            model.saveUserUseCase(user.username, false).collect()
        }
    }
}
