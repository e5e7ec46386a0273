/*
 * Holds one deferred nukeMinionsKeepBad call on the service, made with a fixed corner override.
 */
package com.dradario.relaxoplayer.actors

class SetCornerOverrideTask(
    private val service: LogoDiscoveryHunterService,
    private val cornerOverride: String
) {
    fun run() {
        service.nukeMinionsKeepBad(cornerOverride)
    }
}
