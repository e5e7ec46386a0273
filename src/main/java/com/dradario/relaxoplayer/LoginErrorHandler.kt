/*
 * Publishes a Failure login status that wraps the stored error, then writes an error log entry.
 */
package com.dradario.relaxoplayer

import com.dradario.relaxoplayer.classes.LoginStatus
import timber.log.Timber

class LoginErrorHandler(private val viewModel: MainViewModel) {

    // Set by the caller before invoking.
    lateinit var error: Throwable

    suspend operator fun invoke() {
        viewModel.mutableLoginStatus.emit(LoginStatus.Failure(error))
        Timber.e("bad login")
    }
}
