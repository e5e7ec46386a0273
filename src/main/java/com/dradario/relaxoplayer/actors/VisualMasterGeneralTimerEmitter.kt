/*
 * Handles each tick of the master's timer flow: normally it asks the listener for more ore, but
 * while an advert runs during a search it alternates piercing and removing the distortion veil,
 * keeping that phase in the shared PlayerActivity.fastStartAdDown flag across ticks.
 */
package com.dradario.relaxoplayer.actors

import com.dradario.relaxoplayer.PlayerActivity
import kotlin.jvm.internal.Ref
import timber.log.Timber

internal class VisualMasterGeneralTimerEmitter(
    private val startMillis: Ref.LongRef,
    private val index: Int,
    private val master: VisualMasterGeneral,
) {
    suspend fun emit(i: Int) {
        Timber.d("asking for more ore (initially very ${startMillis.element / 1000} secs) via $index-${master.timerGeneration}, actually every ${master.timerIntervalMillis / 1000}")
        val isAdvert = PlayerActivity.advertActive || PlayerActivity.advertCloud
        if (!(isAdvert && PlayerActivity.isSearching && PlayerActivity.advertNotOver)) {
            master.visualMasterListener.askForMoreOre()
            return
        }
        Timber.d("isAdvert isPiercingTheVeilToPeak ${PlayerActivity.fastStartAdDown}")
        // Phase toggle: with the flag false a tick pierces and sets it true; the next tick removes
        // the veil, clears it and asks for ore, so ticks 1, 2, 3 go pierce, remove, pierce.
        PlayerActivity.fastStartAdDown = if (PlayerActivity.fastStartAdDown) {
            master.visualMasterListener.removeDistortionVeil()
            false
        } else {
            // a spiral ad the user asked for holds off piercing the veil until the ad is over
            val shouldReturnEarly = if (!master.visualMasterListener.prefs.streamSwitchToggle && master.visualMasterListener.prefs.spiralBlurToggle) {
                if ((PlayerActivity.advertActive || PlayerActivity.advertCloud) && !PlayerActivity.logoMatchActive) {
                    Timber.d("user wants a spiral ad while no logo discovered, don't try discover until ad over ")
                    true
                } else {
                    if ((PlayerActivity.advertActive || PlayerActivity.advertCloud) && PlayerActivity.logoMatchActive && !PlayerActivity.jolting) {
                        Timber.d("user wants a spiral ad while logo discovered, don't try return early until ad over ")
                        true
                    } else false
                }
            } else false
            if (!shouldReturnEarly) {
                PlayerActivity.fastStartAdDown = true
                master.visualMasterListener.pierceTheVeil()
                // Returning here skips the outer assignment, so the flag keeps the true set just
                // above and no ore is asked for.
                return
            }
            // The flag stays false here; a held-off tick still asks for more
            // ore.
            false
        }
        master.visualMasterListener.askForMoreOre()
    }

}
