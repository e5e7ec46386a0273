/*
 * Reports a failed user lookup by emitting a Failure with a fixed message to the keep-login status
 * flow.
 */
package com.dradario.relaxoplayer

import com.dradario.relaxoplayer.classes.LoginStatus

class GetUserErrorHandler(private val viewModel: MainViewModel){

    suspend operator fun invoke() {
        viewModel.mutableKeepLoginStatus.emit(LoginStatus.Failure(Throwable("BadL")))
    }

}
