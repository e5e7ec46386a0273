/*
 * Each step builds a fresh handler or runner from the view model and runs it straight away; the
 * error steps hand their Throwable over through a field set before the run.
 */
package com.dradario.relaxoplayer

import com.dradario.relaxoplayer.models.RegisterUser
import com.dradario.relaxoplayer.models.User
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

// The step functions MainViewModel and the register handlers call; each runs the matching class.

suspend fun loginTask(viewModel: MainViewModel, user: User) =
    LoginFlowRunner(viewModel, user, Ref.BooleanRef())()

/**
 * A new BooleanRef is made on each call, so no flag carries over from one registration to the
 * next.
 */
suspend fun registerOnlyTask(viewModel: MainViewModel, user: RegisterUser) =
    RegisterOnlyLambda(viewModel, user, Ref.BooleanRef()).run()

suspend fun setAdCountIncrementTask(viewModel: MainViewModel) =
    SetAdCountIncrementAction(viewModel).run()

suspend fun getUserErrorHandler(viewModel: MainViewModel, error: Throwable) {
    Timber.e("getUser failed, ${error.localizedMessage}")
    GetUserErrorHandler(viewModel)()
}

fun getUserCollector(viewModel: MainViewModel): FlowCollector<String?> = UserLoginStatusCollector(viewModel)

suspend fun authWindyUploadHandler(error: Throwable) {
    val handler = WindyUploadErrorHandler()
    handler.exception = error
    handler()
}

/**
 * Shaped as a Flow.catch action: every caught error gets its own RegisterFailureHandler.
 */
fun <T> loginErrorHandler(viewModel: MainViewModel): suspend FlowCollector<T>.(Throwable) -> Unit = { error ->
    val handler = RegisterFailureHandler(viewModel)
    handler.error = error
    handler()
}

/**
 * The message is a Timber format string filled from args; the returned builder already holds
 * initial.
 */
fun logAndBuild(message: String, args: Array<Any?>, initial: String): StringBuilder {
    Timber.d(message, *args)
    return StringBuilder().append(initial)
}

fun newBuilderFromString(s: String): StringBuilder = StringBuilder().append(s)
