/*
 * Maps each emitted value to a keep-login status: a String becomes Success carrying it as the user
 * id, and anything else becomes a fixed-message Failure.
 */
package com.dradario.relaxoplayer

import com.dradario.relaxoplayer.classes.LoginStatus
import kotlinx.coroutines.flow.FlowCollector

class UserLoginStatusCollector<T>(private val viewModel: MainViewModel) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        (value as? String)?.let { userId ->
            viewModel.mutableKeepLoginStatus.emit(LoginStatus.Success(userId))
        } ?: viewModel.mutableKeepLoginStatus.emit(LoginStatus.Failure(Throwable("BadL")))
    }
}
