/*
 * Runs one of many small UI and playback actions on the player activity, chosen by an integer case
 * code fixed at construction, so a single Runnable type can be posted to a Handler for each
 * deferred action. Most cases read or reset static flags on PlayerActivity and instance state on
 * the activity passed in, so they assume the activity and its static player, view and menu objects
 * have already been set up. The largest case fully stops both players, tells the timer actors to
 * finish, resets the controls and then clears the swap and surf flags. Other cases time out
 * confirmation prompts, reset flags after a delay, show or hide views, or choose button icons.
 */
package com.dradario.relaxoplayer;

import actor.proto.java.Actors;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.media3.common.Player;

import com.dradario.relaxoplayer.actors.BeginTimerExact;
import com.dradario.relaxoplayer.actors.Escape;
import com.dradario.relaxoplayer.actors.KillTimerBetter;
import com.dradario.relaxoplayer.actors.WaypointManagerService;
import com.dradario.relaxoplayer.models.GentleReturnPlayingSound;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobSupport;

import timber.log.Timber;

/**
 * Runnable that executes specific player actions based on the caseId provided.
 */
public final class PlayerActionRunnable implements Runnable {
    /**
     * Selects the switch branch in run; codes without a branch, such as 6 or anything above 21,
     * fall to the default icon update.
     */
    public final int caseId;
    /**
     * Target of every action. Static PlayerActivity state is read and written alongside it.
     */
    public final PlayerActivity activity;

    public PlayerActionRunnable(PlayerActivity activity, int caseId) {
        this.caseId = caseId;
        this.activity = activity;
    }

    /**
     * Meant to be posted to a Handler; the case branches touch views, so it runs on the UI thread
     * except where a branch says otherwise.
     */
    @Override
    public void run() {
        switch (caseId) {
            case 0:
                RelaxHelpers.showToast(activity, "DOUBLE BUNGER - RESPITE 30s", Toast.LENGTH_LONG);
                break;

            case 1:
                RelaxHelpers.showToast(activity, "Press back again to exit", Toast.LENGTH_SHORT);
                break;

            case 2:
                // Fully opaque black blot (ARGB alpha FF).
                activity.showColorBlot(0xFF000000);
                break;

            case 3:
                // Mostly translucent dark grey blot (ARGB alpha E6, about 90% opaque).
                activity.showColorBlot(0xE6222222);
                break;

            case 4:
                if (PlayerActivity.playerView != null) Utils.purifyPlayerVisualSettings(activity, PlayerActivity.playerView);
                break;

            case 5: {
                Timber.d("forcePlayerStop");
                // Drops any queued stop check first so it cannot fire against players that are
                // already stopped.
                activity.handler.removeCallbacks(activity.stopCheckRunnable);
                // The full stop runs only if a second player exists, but the flag resets after
                // this block run either way.
                if (PlayerActivity.secondPlayer != null) {
                    PlayerActivity.movementMenu.cancelMovement();
                    Player player = PlayerActivity.firstPlayer;
                    // The first player is stopped even when it is paused, as long as playback is
                    // locked, so a locked session is always torn down.
                    if (player != null && (player.isPlaying() || PlayerActivity.playbackLocked)) {
                        activity.beforeFirstPlayerStop();
                        PlayerActivity.firstPlayer.stop();
                    }
                    PlayerActivity.secondPlayer.stop();
                    if (activity.prefs.timerActorEnabled) {
                        Actors.send(PlayerActivity.actorPid, new KillTimerBetter());
                    }
                    View view = activity.overlayView;
                    if (view != null && activity.prefs.hideOverlayOnStop) {
                        view.setVisibility(View.GONE);
                    }
                    // Both auxiliary actors are told to finish so no actor keeps driving playback
                    // after the stop.
                    RelaxHelpers.sendHardFinish(true, PlayerActivity.secondaryActorPid);
                    RelaxHelpers.sendHardFinish(true, PlayerActivity.auxiliaryActorPid);
                    // A timer request within the last two minutes keeps the surf timers alive
                    if (PlayerActivity.movementMenu.lastTimerRequestTime > System.currentTimeMillis() - 120000L) {
                        Timber.d("user recently asked for some timer movement so assuming they want shutdown until then, consequently not killing surf timers");
                    } else {
                        WaypointManagerService waypointService = PlayerActivity.movementMenu.waypointService;
                        Timber.d("told to stop timers regarding autosurf lite (autostop measure), maybe also undo any changes lined up");
                        Job surfJob = waypointService.getAutosurfJob();
                        if (surfJob != null) {
                            ((JobSupport) surfJob).cancel(null);
                        }
                        activity.postAutoAction(5, 0L);
                    }
                    // The clock icon and movement timer are reset only when no movements remain
                    // queued.
                    StyledMovementButtonMenu menu = PlayerActivity.movementMenu;
                    if (menu != null && !menu.hasActiveMovements()) {
                        activity.repeatButton.setImageResource(R.drawable.clarityclocksolid);
                        PlayerActivity.movementMenu.clearMovementTimer();
                    }
                    activity.autoButton.setImageResource(R.drawable.carbonautomatic);
                    Utils.setButtonHighlighted(activity, activity.autoButton, false);
                    // Controls now hide after 7.5 s, and they are hidden at once.
                    PlayerActivity.playerView.setControllerShowTimeoutMs(7500);
                    PlayerActivity.playerView.hideController();
                    // The argument ends up true exactly when playback is not locked, whichever
                    // sign stopMode has.
                    if (activity.prefs.stopMode >= 0) {
                        if (!PlayerActivity.playbackLocked) {
                            activity.applyStoppedState(true);
                        } else {
                            activity.applyStoppedState(false);
                        }
                    } else if (!PlayerActivity.playbackLocked) {
                        activity.applyStoppedState(true);
                    } else {
                        activity.applyStoppedState(false);
                    }
                    if (!PlayerActivity.skipUiResetOnStop) {
                        activity.updateControlsVisibility(false, true);
                    }
                }
                Timber.d("all said and done playerView.getKeepScreenOn()" + PlayerActivity.playerView.getKeepScreenOn());
                // A follow-up state action with code 10 is queued 5 s after the stop.
                activity.handler.postDelayed(new PlayerStateRunnable(10), 5000L);
                // These flags are cleared even when no second player existed, so a stop always
                // leaves the swap and surf state empty.
                PlayerActivity.jolting = false;
                PlayerActivity.surfPending = false;
                PlayerActivity.logoMatchActive = false;
                PlayerActivity.swapPending = false;
                PlayerActivity.nextSwapTime = -1L;
                PlayerActivity.lastSwapTime = -1L;
                PlayerActivity.lastStopTime = System.currentTimeMillis();
                PlayerActivity.wasForceStopped = true;
                break;
            }

            case 7: {
                // Confirmation timeout: the MOVING TO prompt is shown only if the user confirmed
                // in time, and the flag is cleared either way.
                if (PlayerActivity.confirmationGiven) {
                    String keyStr = PlayerActivity.getKeyLabel(-1);
                    PlayerActivity.playerView.setExoErrorMessageText(keyStr + "\nMOVING TO");
                    // The index is reduced to 0..3, and only 1 or 2 post a label. For example, -6
                    // % 4 is -2, abs gives 2, so channelLabels[2] is posted; 7 gives 3 and nothing
                    // is posted.
                    int idx = Math.abs(PlayerActivity.selectedIndex % 4);
                    if (idx != 0 && idx < 3) {
                        String label = PlayerActivity.channelLabels[idx].toString();
                        // Posting through a Handler on the main looper queues the label task on
                        // the UI thread.
                        new Handler(activity.getApplicationContext().getMainLooper()).post(new ChannelLabelTask(label));
                    }
                }
                PlayerActivity.confirmationGiven = false;
                break;
            }

            case 8: {
                if (PlayerActivity.confirmationGiven) {
                    String keyStr = PlayerActivity.getKeyLabel(-1);
                    PlayerActivity.playerView.setExoErrorMessageText(keyStr + "\nSET");
                    // On confirmation the next channel is set up, and the per-URL seen times are
                    // cleared so earlier visits do not count against it.
                    activity.setupNextChannel(-1);
                    PlayerActivity.movementMenu.waypointService.lastSeenTimesByUrl.clear();
                    Timber.d("place wehre I want to disable confirmationClickAwait" + PlayerActivity.channelAvailable);
                    keyStr.equals("A");
                }
                PlayerActivity.confirmationGiven = false;
                break;
            }

            case 9:
                // Ends a manual surf window. manualTimeoutDynamic goes back to -30, the same reset
                // value used by case 10.
                Timber.d("resetManualSurfingFlag, was awaitingconfirm " + PlayerActivity.channelAvailable);
                PlayerActivity.channelSwitchPending = false;
                PlayerActivity.manualTimeoutDynamic = -30;

                // On the first timeout with a channel available, only the hint is shown. Later
                // timeouts after a confirmation report TOO SLOW and mark the channel as recent.
                if (PlayerActivity.channelAvailable && !PlayerActivity.isDecoderReady) {
                    PlayerActivity.isDecoderReady = true;
                    PlayerActivity.playerView.setExoErrorMessageText("NOT SET\nPRESS OK\nTO SET\n(NEXT TIME)");
                } else if (PlayerActivity.confirmationGiven) {
                    PlayerActivity.playerView.setExoErrorMessageText("\u25c4 - \u25ba\nTOO SLOW");
                    PlayerActivity.movementMenu.markChannelRecent(activity.channelUrl);
                }
                PlayerActivity.confirmationGiven = false;
                activity.seekStepCount += 1;
                PlayerActivity.movementMenu.waypointService.lastSeenTimesByUrl.clear();
                break;
            case 10:

                Timber.d("resetmanualTemporaryMuteAwait, was manualTemporaryMuteAwait " + PlayerActivity.isBuffering);
                // The zero check on manualTimeoutDynamic below runs before it is reset to -30, so
                // this order matters.
                PlayerActivity.isBuffering = false;
                // An Escape carrying the last sent tag and 15 is sent only while the mute observer
                // is active, no manual timeout is running, no logo match is in progress and
                // playback is not locked.
                if (activity.settingsObserver != null && activity.settingsObserver.muteActive && PlayerActivity.manualTimeoutDynamic == 0 && !PlayerActivity.logoMatchActive && !PlayerActivity.playbackLocked) {
                    Actors.send(PlayerActivity.secondaryActorPid, new Escape(PlayerActivity.lastSentTag, 15L));
                }

                PlayerActivity.manualTimeoutDynamic = -30;
                PlayerActivity.lastPositionTime = System.currentTimeMillis();
                break;
            case 11:
                // No action for this code.
                break;

            case 12:
                Log.d(".PlayerActivity", "reset ignoreFirstTriggerBackOnPrimary");
                // With no mic service nothing happens. While its connection is approved, the flag
                // is left set and the check is queued again for 15 s later.
                if (activity.micService != null) {
                    Log.d(".PlayerActivity", "reset ignoreFirstTriggerBackOnPrimary, isConnectedApprovedNew though " + activity.micService.isConnectedApprovedNew);
                    if (!activity.micService.isConnectedApprovedNew) {
                        activity.ignoreFirstTrigger = false;
                    } else activity.handler.postDelayed(new ClearPendingFlagTask(activity), 15000L);
                }

                break;
            case 13:
                if (PlayerActivity.playerView != null) {
                    // channelNameText is hidden too, but only savedNameText and durationText2 are
                    // null-checked. Hiding them also counts as activity for lastActivityTime.
                    if (activity.savedNameText != null && activity.durationText2 != null) {
                        activity.durationText2.setVisibility(View.INVISIBLE);
                        activity.channelNameText.setVisibility(View.INVISIBLE);
                        activity.savedNameText.setVisibility(View.INVISIBLE);
                        activity.lastActivityTime = System.currentTimeMillis();
                    }
                }
                break;
            case 14:
                Log.d(".PlayerActivity", "temp switch disengaged");
                // Unlocking also clears offPiste and every visual filter; neither changes if
                // playback was not locked.
                if (PlayerActivity.playbackLocked) {
                    PlayerActivity.playbackLocked = PlayerActivity.offPiste = false;
                    activity.clearAllVisualFilters();
                }
                activity.autoButton.setImageResource(R.drawable.carbonautomatic);
                Utils.setButtonHighlighted(activity, activity.autoButton, false);
                PlayerActivity.jolting = true;
                activity.lastGrabPosition = -1L;
                // A fast switch follows, with jolting on and no grab position (-1).
                activity.fastSwitch(Boolean.TRUE);
                if (activity.prefs.timerActorEnabled) {
                    Log.d(".PlayerActivity", "speed up the relocking process on end");
                    // With the timer actor enabled, a short exact timer of 2222 is started so
                    // relocking happens soon.
                    Actors.send(PlayerActivity.actorPid, new BeginTimerExact(2222L));
                }
                break;

            case 15:
                Log.d(".PlayerActivity", "reset resetWasAdvertEverManuallyEscaped ");
                activity.advertEverEscaped = false;

                break;
            case 16:
                Log.d(".PlayerActivity", "reset resetGentleStartPin ");
                activity.gentleReturnState = GentleReturnPlayingSound.INACTIVE;
                break;
            case 17:
                // Movement timer fired. A swap is forced if the first player is active, or,
                // failing that, if playback is locked; without a second player the player is
                // initialised instead.
                if (PlayerActivity.secondPlayer != null) {
                    if (0 == PlayerActivity.activePlayerIndex) {
                        activity.forcePlaylistSwap();
                        PlayerActivity.jolting = false;
                    } else {
                        Timber.d("initial movement timer failed");
                        if (PlayerActivity.playbackLocked) {
                            Timber.d("forcing movement timer swap now due to offpiste anyway");
                            activity.autoButton.setImageResource(R.drawable.carbonautomatic);
                            Utils.setButtonHighlighted(activity, activity.autoButton, false);
                            activity.forcePlaylistSwap();
                        }
                    }
                } else {
                    Timber.d("no player, did you shutdown or stop, you want me to init");
                    activity.initializePlayer();
                }
                if (PlayerActivity.movementMenu != null && !PlayerActivity.movementMenu.hasActiveMovements()) {
                    PlayerActivity.movementMenu.clearMovementTimer();
                    activity.repeatButton.setImageResource(R.drawable.clarityclocksolid);
                }
                break;

            case 18:

                Uri uri = activity.resolveSubtitleUri();
                // The resolved URI is kept only if this thread was not interrupted while
                // resolving, so a cancelled lookup cannot overwrite currentMediaUri.
                if (!Thread.currentThread().isInterrupted()) {
                    activity.currentMediaUri = uri;
                }

                break;
            case 19:
                //show the progress bar
                activity.progressBar.setVisibility(View.VISIBLE);
                break;
            case 20:
                //hide the progess bar
                activity.progressBar.setVisibility(View.GONE);

                break;
            case 21:
                // Active icon: the wave variant for a non-negative desired decoder priority, the
                // other variant otherwise.
                if (PlayerActivity.desiredDecoderPriority >= 0) {
                    activity.ambientButton.setImageResource(R.drawable.typcnwaves_active);
                } else {
                    activity.ambientButton.setImageResource(R.drawable.tablerwaveselec_active);
                }
                break;
            default:
                // Inactive icon for every other code: the wave variant needs both a locked decoder
                // priority and a non-negative desired priority.
                if (PlayerActivity.decoderPriorityLocked && PlayerActivity.desiredDecoderPriority >= 0) {
                    activity.ambientButton.setImageResource(R.drawable.typcnwaves);
                } else {
                    activity.ambientButton.setImageResource(R.drawable.tablerwaveselec);
                }
                break;
        }
    }
}
