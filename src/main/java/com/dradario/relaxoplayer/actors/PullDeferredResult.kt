/*
 * Fetches one corner's minion report and returns it with its index, so the caller can match
 * results.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.models.MinionSpitsBack
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Deferred
import timber.log.Timber

internal suspend fun pullDeferredResult(
    service: LogoDiscoveryHunterService,
    postfix: String,
    i: Int,
    deferredCornerMat: Deferred<CompletableFuture<MinionSpitsBack>>
): Pair<MinionSpitsBack?, Int> {
    return try {
        // A corner marked bad for this postfix is skipped without waiting; a missing postfix entry
        // counts as not bad.
        if (service.quadrantBad[postfix]?.get(i) == true) {
            Timber.e("skipping bad corner $i from checks and hopefully points scoring")
            Pair(
                null,
                i
            )
        } else {
            val cornerMinionReport =
                deferredCornerMat.await().get()
            Pair(
                cornerMinionReport,
                i
            )
        }
    } catch (e: Exception) {
        // Any failure yields null for this index, the same as a skipped corner.
        Timber.e("(deferredGatherMatsGroup bad pull) ${e.localizedMessage}")
        Pair(
            null,
            i
        )
    }
}
