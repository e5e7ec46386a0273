package com.dradario.relaxoplayer.actors

class SetCornerOverrideTask(
    private val service: LogoDiscoveryHunterService,
    private val cornerOverride: String
) {
    fun run() {
        // The named argument binds the string to cornerOverride whatever the parameter order.
        service.nukeMinionsKeepBad(cornerOverride = cornerOverride)
    }
}
