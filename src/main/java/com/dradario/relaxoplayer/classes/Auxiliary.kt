/*
 * Spawns three actors when constructed, one each for transitions, volume and visuals, and hands
 * each its listener. It exposes their PIDs as the handles other code uses to send them messages.
 * All three PIDs are assigned in init, so they are ready once the constructor returns.
 */
package com.dradario.relaxoplayer.classes

import actor.proto.Protos
import actor.proto.fromProducer
import actor.proto.spawn
import androidx.media3.common.util.UnstableApi
import com.dradario.relaxoplayer.PlayerActivity
import com.dradario.relaxoplayer.actors.LogoDiscoveryHunterService
import com.dradario.relaxoplayer.actors.TransitionManager
import com.dradario.relaxoplayer.actors.VisualMasterGeneral
import com.dradario.relaxoplayer.actors.VolumeManager

@UnstableApi
class Auxiliary(
    private val transitionListener: PlayerActivity.TransitionManagerListener?,
    private val volumeListener: PlayerActivity.VolumeManagerListener,
    private val visualListener: PlayerActivity.VisualMasterListener?,
    private val logoHuntService: LogoDiscoveryHunterService
) {
    val transitionPid: Protos.PID
    val volumePid: Protos.PID
    val visualPid: Protos.PID

    init {
        // Prepare the Props (the blueprint) for our actors
        val prop = fromProducer {
            // Each producer lambda runs when its actor instance is created, so the timestamp is
            // read then, not when the Props is built.
            TransitionManager(System.currentTimeMillis(), transitionListener)
        }
        val secondProp = fromProducer {
            VolumeManager(System.currentTimeMillis(), volumeListener)
        }
        val thirdProp = fromProducer {
            System.currentTimeMillis()
            VisualMasterGeneral(visualListener, logoHuntService)
        }

        // "Spawn" the actors -- this gives us a PID (the handle) for each
        transitionPid = spawn(prop)
        volumePid = spawn(secondProp)
        visualPid = spawn(thirdProp)
    }
}
