/*
 * Reports a registration failure by logging it and emitting a Failure status.
 */
package com.dradario.relaxoplayer

import timber.log.Timber

class RegisterOnlyErrorHandler(private val model: MainViewModel) {
    suspend fun handle(e: Throwable) {
        Timber.e("Registration failed")
        model.mutableRegisterStatus.emit(RegisterStatus.Failure(e))
    }
}
