package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.logoroomdb.MyLogoEnt
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SaveLogoCoroutine {
    suspend fun run(list: List<MyLogoEnt>, ent: MyLogoEnt, service: LogoDiscoveryHunterService, overwrite: Boolean, tooShakyFlag: Ref.BooleanRef, resurrectableFlag: Ref.BooleanRef) {
        // Runs on Dispatchers.IO because the worker blocks on a future's get() and encodes images.
        withContext(Dispatchers.IO) {
            SaveLogoWorker.run(this, list, ent, service, overwrite, tooShakyFlag, resurrectableFlag)
        }
    }
}
