/*
 * Runs one small player action picked by the id given at construction, working on PlayerActivity's
 * shared static state. Depending on the id, it updates the status text and icon on the player
 * view, resets flags, copies the current media index, or sends messages to the timer and volume
 * manager actors. Nothing is stored beyond the id, so the same instance can be run repeatedly.
 */
package com.dradario.relaxoplayer;

import actor.proto.java.Actors;

import android.util.Log;

import com.dradario.relaxoplayer.actors.BeginTimer;
import com.dradario.relaxoplayer.actors.MaybeProxyTrigger;
import com.dradario.relaxoplayer.actors.ReadySoForceRequestOre;
import com.dradario.relaxoplayer.actors.RediscoverLogo;
import com.dradario.relaxoplayer.actors.TimerStartV;
import com.google.android.material.snackbar.BaseTransientBottomBar;

import timber.log.Timber;

public final class PlayerActionTask implements Runnable {
    private final int actionId;

    public PlayerActionTask(final int actionId) {
        this.actionId = actionId;
    }

    @Override
    public final void run() {
        switch (actionId) {
            case 15: {
                PlayerActivity.playerView.setIconClearDb();
                PlayerActivity.playerView.setExoErrorMessageTextAndIcon("Clean & Rebuild This Logo");
                break;
            }
            case 7: {
                Log.d(".PlayerActivity", "reset WasAdvertEverOver ");

                // advertCloud is always cleared, but adEverOver is only reset while offPiste is
                // false.
                if (!PlayerActivity.offPiste) {
                    PlayerActivity.adEverOver = false;
                }
                PlayerActivity.advertCloud = false;
                break;
            }
            case 14: {
                PlayerActivity.playerView.setExoErrorMessageText("◄ A ►\n DOUBLE CHECK EARLY ADVERT END");
                break;
            }
            case 11: {
                // View.post queues the view's pendingRunnable to run on the UI thread afterwards
                // rather than calling it here.
                PlayerActivity.playerView.post(PlayerActivity.playerView.pendingRunnable);
                break;
            }
            case 16: {
                PlayerActivity.playerView.setIconRespite();
                PlayerActivity.playerView.setExoErrorMessageTextAndIcon("End Programme Protection");
                break;
            }
            case 1: {
                Actors.send(PlayerActivity.timerPid, new RediscoverLogo(PlayerActivity.currentChannelName, false));
                break;
            }
            case 17: {
                PlayerActivity.playerView.setIconTempMute();
                PlayerActivity.playerView.setExoErrorMessageTextAndIcon("\nSILENT DURING FALLBACK");
                break;
            }
            case 0: {
                // This is the same message type PlayerClickListener sends on a plain click, but
                // with 30000 and true instead of 15000 and false.
                Actors.send(PlayerActivity.volumeManagerPid, new MaybeProxyTrigger(30000L, true));
                break;
            }
            case 3: {
                // The log records channelAvailable's value before it and confirmationGiven are
                // both cleared.
                Timber.d("resetConfirmationClickAwait, was awaitingconfirm " + PlayerActivity.channelAvailable);
                PlayerActivity.channelAvailable = false;

                PlayerActivity.confirmationGiven = false;
                break;
            }
            case 4: {
                PlayerActivity.channelIndex = PlayerActivity.currentMediaIndex;
                break;
            }
            case 5: {
                PlayerActivity.isClapDetected = false;
                break;
            }
            case 10: {
                PlayerActivity.lastOnsetTime = -1L;
                break;
            }
            case 9: {
                PlayerActivity.movementMenu.update();
                break;
            }
            case 2: {
                Timber.d("delayedFirstFrameForceGrabGathering wasAdvertEverOver " + PlayerActivity.adEverOver);
                // There are three outcomes. adEverOver and activityCreated both true sends
                // ReadySoForceRequestOre, adEverOver true without activityCreated sends nothing,
                // and adEverOver false sends BeginTimer.
                if (PlayerActivity.adEverOver) {
                    if (PlayerActivity.activityCreated) {
                        Actors.send(PlayerActivity.timerPid, new ReadySoForceRequestOre());
                        break;
                    }
                } else {
                    Actors.send(PlayerActivity.timerPid, new BeginTimer());
                }
                break;
            }
            case 6: {
                Log.d(".PlayerActivity", "nopeOutGentle sent ");

                Actors.send(PlayerActivity.volumeManagerPid, new TimerStartV(0L, 4000L));
                break;
            }
            case 13: {
                PlayerActivity.playerView.setIconPlayback();
                PlayerActivity.playerView.setExoErrorMessageTextAndIcon("OOPSY, AUTOFIX RETURN");
                break;
            }
            case 12: {
                // currentSnackbar can be null, in which case nothing is dismissed.
                final BaseTransientBottomBar currentSnackbar = PlayerActivity.currentSnackbar;
                if (currentSnackbar != null) {
                    currentSnackbar.dismiss();
                }
                break;
            }
            // Reached by every id without its own case, such as 8 or anything above 17, and shows
            // the loud fallback state.
            default: {
                PlayerActivity.playerView.setIconLoud();
                PlayerActivity.playerView.setExoErrorMessageTextAndIcon("\nLOUD DURING FALLBACK");
                break;
            }
        }
    }
}
