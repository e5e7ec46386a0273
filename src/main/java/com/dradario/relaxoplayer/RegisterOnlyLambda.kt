/*
 * Runs one registration by emitting Loading and then collecting the register use case into
 * RegisterOnlyCollector. Failures go either to RegisterOnlyErrorHandler or to the local catch
 * block, which logs them, emits Failure and saves the user as false.
 */
package com.dradario.relaxoplayer

import timber.log.Timber

import com.dradario.relaxoplayer.models.RegisterUser

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect

class RegisterOnlyLambda(
    private val viewModel: MainViewModel,
    private val user: RegisterUser,
    private val flag: Ref.BooleanRef,
) {
    suspend fun run() {
        viewModel.mutableRegisterStatus.emit(RegisterStatus.Loading)
        try {
            // The catch operator only sees upstream errors. Exceptions thrown inside the
            // collector's saves land in the try/catch below instead.
            viewModel.registerUseCase(user)
                .catch { RegisterOnlyErrorHandler(viewModel).handle(it) }
                .collect(RegisterOnlyCollector(viewModel, user, flag))
        } catch (e: Exception) {
            Timber.d(
                "${
                    newBuilderFromString(
                        "Registration error: "
                    )
                }${e.localizedMessage}"
            )
            viewModel.mutableRegisterStatus.emit(RegisterStatus.Failure(e))
            // Always uses username here, even when the collector would have chosen email.
            viewModel.saveUserUseCase(user.username, false).collect()
        }
    }
}
