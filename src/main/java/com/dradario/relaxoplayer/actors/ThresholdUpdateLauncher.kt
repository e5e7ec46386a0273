/*
 * Launches ThresholdUpdateWorker on Dispatchers.IO within the given scope and returns its Job, so
 * the caller can wait for or cancel the threshold update.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object ThresholdUpdateLauncher {
    fun run(scope:CoroutineScope, betterAvg: Ref.IntRef, service: LogoDiscoveryHunterService, request: String, pid: Protos.PID): Job {
        return scope.launch(Dispatchers.IO) {
            ThresholdUpdateWorker.run(betterAvg, service, request, pid)
        }
    }
}
