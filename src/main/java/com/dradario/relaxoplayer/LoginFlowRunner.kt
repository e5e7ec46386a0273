/*
 * Runs one login attempt: emits Loading, collects the tokens from the login use case into
 * LoginTokenCollector, and then records completion in the caller's loggedIn flag.
 */
package com.dradario.relaxoplayer

import com.dradario.relaxoplayer.classes.LoginStatus
import com.dradario.relaxoplayer.models.User
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import timber.log.Timber

class LoginFlowRunner(private val viewModel: MainViewModel,
    private val user: User,
    private val loggedIn: Ref.BooleanRef) {

    suspend operator fun invoke() {
        viewModel.mutableLoginStatus.emit(LoginStatus.Loading())
        val errorHandler = LoginErrorHandler(viewModel)
        try {
            // catch only sees errors from the login flow itself. Exceptions thrown inside
            // LoginTokenCollector bypass it and reach the outer try, which saves the user as not
            // logged in.
            viewModel.loginUseCase(user)
                .catch { e ->
                errorHandler.error = e
                errorHandler()
            }
                .collect(LoginTokenCollector(viewModel, user))
            loggedIn.element = true
        } catch (e : Exception){
            Timber.e("jjj ${e.localizedMessage}")
            viewModel.mutableLoginStatus.emit(LoginStatus.Failure(e))
            viewModel.saveUserUseCase(user.email, false).collect()

        }
    }
}
