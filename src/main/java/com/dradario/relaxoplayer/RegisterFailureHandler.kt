/*
 * Spreads one registration error across three flows: it emits to login status, sets keep-login
 * status directly, logs the error, and finally emits to register status.
 */
package com.dradario.relaxoplayer

import com.dradario.relaxoplayer.classes.LoginStatus
import timber.log.Timber

class RegisterFailureHandler(private val viewModel: MainViewModel) {

    // Set by the caller before invoking.
    lateinit var error: Throwable

    suspend operator fun invoke() {
        viewModel.mutableLoginStatus.emit(LoginStatus.Failure(error))
        viewModel.mutableKeepLoginStatus.value = LoginStatus.Failure(error)
        Timber.e("RegistrationLoginUpgrade failed, ${error.localizedMessage}")
        viewModel.mutableRegisterStatus.emit(RegisterStatus.Failure(error))

    }
}
