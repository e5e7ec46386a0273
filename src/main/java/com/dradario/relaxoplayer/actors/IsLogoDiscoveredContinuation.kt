/*
 * Holds the fields of a paused isLogoDiscovered call; invoke saves the resumed value in result,
 * marks label and calls isLogoDiscovered again with null, zero and false arguments.
 */
package com.dradario.relaxoplayer.actors

import android.graphics.Bitmap

class IsLogoDiscoveredContinuation(private val service: LogoDiscoveryHunterService) {
    var result: Any? = null
    var label = 0
    var first = false
    var second = false
    var third = false
    var attempt = 0
    var hunter: LogoDiscoveryHunterService? = null
    var bitmap: Bitmap? = null
    var name: String? = null
    var count: Int? = null
    var timeoutMillis: Long = 0

    /**
     * The OR keeps label's lower bits, so 2 becomes Int.MIN_VALUE + 2, that is -2147483646.
     */
    suspend operator fun invoke(res: Any?): Any? {
        result = res
        // Sign bit marks the continuation as being resumed
        label = label or Int.MIN_VALUE
        return service.isLogoDiscovered(null, null, 0L, false, false, 0)
    }
}
