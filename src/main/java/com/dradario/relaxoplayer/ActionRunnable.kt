/*
 * Runs one of several delayed tasks, for example when posted to a Handler, chosen by an integer
 * type; the untyped target is cast to whatever that type expects. Types 0 to 5 hide the player
 * views, signal the secondary actor, refresh the channel list, fetch subtitles, cancel a dialog or
 * go back from settings. Every other value resets the ignore flags on a SettingsContentObserver. A
 * target that doesn't match its type fails the cast and throws.
 */
package com.dradario.relaxoplayer

import actor.proto.java.Actors
import android.app.AlertDialog
import android.view.View
import com.dradario.relaxoplayer.actors.MaybeProxyTrigger
import timber.log.Timber

class ActionRunnable(private val type: Int, private val target: Any): Runnable {
    @Override
    override fun run() {
        when(type) {
            0 -> { target as MovementButtonListener3
                    val playerView = target.outer.activity.rootView
                    val overlayView = target.outer.activity.overlayView!!
                    overlayView.visibility = View.GONE
                        playerView.visibility = View.GONE
            }
            1 -> { target as Double
                // The Double is truncated, not rounded, so 12.9 is sent as 12. It goes in a
                // MaybeProxyTrigger with true to the actor whose pid PlayerActivity keeps.
                Actors.send(PlayerActivity.secondaryActorPid, MaybeProxyTrigger(target.toLong(), true))
            }
            2 -> { target as StyledMovementButtonMenu.AllChannelsAdapter
                target.notifyDataSetChanged() }
            3 -> { target as SubtitleFetcher
                target.fetchSubs()
            }
            4 -> { target as AlertDialog
                target.cancel()
            }
            5 -> { target as SettingsActivity
                // The runnable may fire after the activity has started finishing, so the back
                // handling is skipped in that case.
                if (!target.isFinishing && !target.isDestroyed) {
                    PlayerActivity.lastBackPressTime = System.currentTimeMillis()
                        // An open quick-kill dialog takes the back action first; only without one
                        // does the activity itself go back.
                        if (target.quickKillDialog != null && target.quickKillDialog!!.isShowing) {
                            target.quickKillDialog!!.dismiss()
                        } else {
                            target.onBackPressed()
                        }
                    }
                }
            else -> {target as SettingsContentObserver
                Timber.d( "reset resetHardIgnore ")
                // Clearing both flags lets the observer react again to up and down changes.
                target.hardIgnoreUp = false
                target.hardIgnoreDown = false}

        }
    }
}
