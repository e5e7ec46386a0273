package com.dradario.relaxoplayer

import timber.log.Timber

class WindyUploadErrorHandler {

    // Set by the caller before invoking.
    lateinit var exception: Throwable

    suspend operator fun invoke() {
        // Throws if exception was never assigned, because it is lateinit.
        Timber.e("windy upload failed, ${exception.localizedMessage}")
    }
}
