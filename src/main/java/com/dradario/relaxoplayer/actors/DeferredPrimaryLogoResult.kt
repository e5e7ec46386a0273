/*
 * Requests GatherTemplate from the actor picked for one logo, with a fixed 13250 ms wait.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.java.Actors
import com.dradario.relaxoplayer.logoroomdb.MyLogoEnt
import com.dradario.relaxoplayer.models.GatherTemplate
import java.time.Duration

/**
 * Throws if either map lacks logoEnt.name; the quadrantFound value, as an Int, picks the brigade
 * member.
 */
internal suspend fun deferredPrimaryLogoResult(service: LogoDiscoveryHunterService, logoEnt: MyLogoEnt) =
    Actors.requestAwait(
        (service.minionBrigades[logoEnt.name])!!
        [(service.quadrantFound[logoEnt.name])!!.toInt()],
        GatherTemplate,
        Duration.ofMillis(13250)
    )
