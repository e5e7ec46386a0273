/*
 * Routes clicks from the player screen's buttons to one of many player actions, chosen by an
 * integer code fixed when each listener is built. Codes 0 to 18 each select a branch of onClick,
 * and any other code falls to the default branch, which calls clientReturn. The branches read and
 * write static state held on PlayerActivity (the shared ExoPlayer in secondPlayer,
 * activePlayerIndex, the playbackLocked/offPiste pair, jolting, movementMenu, playerView and
 * channelUris) together with the activity's Prefs, then hand work on to activity methods, actor
 * messages, broadcasts or dialogs. Several branches first check secondPlayer for null and either
 * do nothing or start the player, so the same button can behave differently before and after
 * playback has begun. The menu expand and collapse branches and the play/pause branch keep their
 * longer logic in the two private helpers at the end.
 */
package com.dradario.relaxoplayer;

import actor.proto.java.Actors;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.dradario.relaxoplayer.actors.BeginTimer;
import com.dradario.relaxoplayer.actors.Escape;
import com.dradario.relaxoplayer.actors.HardFinish;
import com.dradario.relaxoplayer.actors.KillTimerBetter;
import com.dradario.relaxoplayer.actors.RediscoverLogo;
import com.dradario.relaxoplayer.ui.AccountActivity;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import timber.log.Timber;

/**
 * Holds no state beyond the two final fields, so a single instance can be attached to a view and
 * reused for every click on it.
 */
public final class PlayerClickListener2 implements View.OnClickListener {
    /**
     * Selects the switch branch in onClick; because it is final, an instance always runs the same
     * action for its whole life.
     */
    public final int action;
    public final PlayerActivity activity;
    /**
     * The activity is captured once here and every branch works through it and through
     * PlayerActivity's static fields, so the listener must not outlive that activity's use.
     */
    public PlayerClickListener2(PlayerActivity player, int actionCode) { action = actionCode; this.activity = player; }

    /**
     * Runs exactly one branch per click and returns right after it; there is no fall-through
     * between cases, and any action code outside 0 to 18 reaches the default branch.
     */
    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                PlayerActivity player = activity;

                // Sends a NEW_ACCEPTED command to broadcast receivers listening for the
                // passMessage action, with a timeout in seconds and a whence of zero.
                Timber.d("testCloudTrigger");
                Intent intent = new Intent();

                intent.setAction("passMessage");
                intent.putExtra("command", "NEW_ACCEPTED");
                // timeoutMs is held as a string of milliseconds and is parsed on every click, so a
                // non-numeric value throws NumberFormatException here.
                double timeout = Double.parseDouble(player.mPrefs.timeoutMs);
                // Converts to seconds with a floor of 20: a timeoutMs of "30000" gives 30.0, while
                // "5000" gives 5.0, which is raised to 20.0.
                double timeoutSeconds = Math.max(20.0, timeout / 1000.0);
                intent.putExtra("timeout", timeoutSeconds);
                intent.putExtra("whence", 0.0);
                player.sendBroadcast(intent);
                return;
            }
            case 1: {
                PlayerActivity player = activity;

                // Before any player exists this button starts playback; once one exists it instead
                // restarts the timer.
                if (PlayerActivity.secondPlayer == null) {
                    player.initializePlayer();
                } else {
                    // Any pending clearVisualTask is dropped and the clock icon is reset before
                    // restartTimer, so a delayed visual clear cannot fire on the restarted timer.
                    player.handler.removeCallbacks(player.clearVisualTask);
                    player.timerButton.setImageResource(R.drawable.clarityclocksolid);
                    if (PlayerActivity.movementMenu != null) {
                        PlayerActivity.movementMenu.cancelTimer();
                    }
                    player.restartTimer();
                }
                return;

            }
            case 2: {
                PlayerActivity player = activity;

                // With no player the whole keep action is skipped; otherwise it depends on which
                // channel slot, 0, 1 or 2, activePlayerIndex says is showing.
                if(PlayerActivity.secondPlayer != null) {
                    // The menu panel is only reopened on the first slot when the player is neither
                    // playing nor loading.
                    if (!PlayerActivity.secondPlayer.isPlaying() && !PlayerActivity.secondPlayer.isLoading() && PlayerActivity.activePlayerIndex == 0) {
                        player.showMenuPanel(false, false);
                    }
                    player.handler.removeCallbacks(player.clearVisualTask);
                    // The movement menu timer is only cancelled while playback is locked;
                    // timeStopAt is reset to -1 and the clock icon is restored only if no timer is
                    // left afterwards.
                    if (PlayerActivity.movementMenu != null && PlayerActivity.playbackLocked) {
                        PlayerActivity.movementMenu.cancelTimer();
                        PlayerActivity.timeStopAt = -1L;
                        if (!PlayerActivity.movementMenu.hasTimer()) {
                            player.timerButton.setImageResource(R.drawable.clarityclocksolid);
                        }

                        player.updateMenuState();
                        PlayerActivity.movementMenu.refresh();
                    }
                    // These lines only build and log the channel list and the saved mediaUriList
                    // before the change; the matching "after" log is at the end of this branch.
                    StringBuilder myUriList = RelaxHelpers.logAndBuild("forcePlaylistKeep, myCurrentUri" + PlayerActivity.activePlayerIndex, new Object[0], "myUriLIst");
                    Uri[] channelUris = PlayerActivity.channelUris;
                    Timber.d(RelaxHelpers.logAndBuild(myUriList.append(Arrays.toString(channelUris)).toString(), new Object[0], "mediaUriList before").append(Arrays.toString(player.mPrefs.mediaUriList.toArray())).toString());
                    // On slot 0, keep means escape: the logo search is optionally restarted and an
                    // Escape is sent to the secondary actor with the last tag sent.
                    if (PlayerActivity.activePlayerIndex == 0) {
                        // The rediscover is forced only with actors enabled and while a logo match
                        // is active or the activity is in picture-in-picture mode.
                        if (player.mPrefs.actorsEnabled && (PlayerActivity.logoMatchActive || PlayerActivity.isPipMode)) {
                            Timber.d("forcing logo rediscover even though system thinks we have it");
                            Actors.send(PlayerActivity.actorPid, new RediscoverLogo(PlayerActivity.lastSentTag, false));
                        }
                        Actors.send(PlayerActivity.secondaryActorPid, new Escape(PlayerActivity.lastSentTag, 0L));
                        // micService may be null, so the manual escape to it is only sent when it
                        // exists.
                        if (player.micService != null) {
                            player.micService.sendManualEscape();
                        }
                    } else if(PlayerActivity.activePlayerIndex == 1){
                        // On slot 1 both actors are hard-finished first, the pending
                        // escapeRunnable is dropped, and the lock, offPiste and jolting flags are
                        // cleared before the media list is rewritten.
                        RelaxHelpers.sendHardFinish(true, PlayerActivity.primaryActorPid);
                        RelaxHelpers.sendHardFinish(true, PlayerActivity.secondaryActorPid);
                        player.handler.removeCallbacks(player.escapeRunnable);
                        PlayerActivity.playbackLocked = PlayerActivity.offPiste = false;
                        PlayerActivity.jolting = false;
                        // activePlayerIndex is set back to 0, and the keep and kick buttons are
                        // disabled while this keep takes effect.
                        PlayerActivity.activePlayerIndex = 0;
                        Utils.setButtonEnabled(player, player.keepButton, false);
                        Utils.setButtonEnabled(player, player.kickButton, false);
                        // updatingList stays true across both updateMedia calls and is cleared
                        // only after the second; channelUris must hold at least two entries here
                        // or the array access throws.
                        player.mPrefs.updatingList = true;
                        player.mPrefs.updateMedia(player, channelUris[0], null);



                        player.mPrefs.updateMedia(player, channelUris[1], null);
                        player.mPrefs.updatingList = false;
                        // With actors enabled, the timer for the recording named after the new
                        // mediaUri is killed and a fresh one is begun, in that order.
                        if (player.mPrefs.actorsEnabled) {
                            String recordingName = PlayerActivity.buildRecordingName(player.mPrefs.mediaUri);
                            Actors.send(PlayerActivity.actorPid, new KillTimerBetter(recordingName));
                            Actors.send(PlayerActivity.actorPid, new BeginTimer());
                        }
                        // The refresh is posted to the main looper rather than run inline, so it
                        // runs after this click handler has returned.
                        new Handler(player.getApplicationContext().getMainLooper()).post(new PlaybackRefreshTask(player));
                    } else if(PlayerActivity.activePlayerIndex == 2){
                        // On slot 2, clientReturn runs before the keep button is disabled and the
                        // actors are finished; the primary goes through sendHardFinish and the
                        // secondary gets a HardFinish message directly.
                        player.clientReturn();
                        Utils.setButtonEnabled(player, player.keepButton, false);
                        RelaxHelpers.sendHardFinish(true, PlayerActivity.primaryActorPid);
                        Actors.send(PlayerActivity.secondaryActorPid, new HardFinish(true));

                        Timber.d("testing to see if/why offPiste is not being turned off by dumbSwitchTriggerEscapeNow before initializePlayer:" + PlayerActivity.playbackLocked);

                        // The same flag reset as slot 1, but activePlayerIndex is left unchanged
                        // here.
                        PlayerActivity.playbackLocked = PlayerActivity.offPiste = false;
                        PlayerActivity.jolting = false;
                        player.mPrefs.updatingList = true;
                        // Rewrites the list with channel 0 and then channel 2 under updatingList,
                        // so channelUris needs at least three entries in this branch.
                        player.mPrefs.updateMedia(player, channelUris[0], null);
                        player.mPrefs.updateMedia(player, channelUris[2], null);

                        player.mPrefs.updatingList = false;
                        if (player.mPrefs.actorsEnabled) {
                            String recordingName = PlayerActivity.buildRecordingName(player.mPrefs.mediaUri);
                            Actors.send(PlayerActivity.actorPid, new KillTimerBetter(recordingName));
                            Actors.send(PlayerActivity.actorPid, new BeginTimer());
                        }
                        // Posts the retry variant of the refresh task instead of the one slot 1
                        // uses.
                        new Handler(player.getApplicationContext().getMainLooper()).post(new PlaybackRefreshRetryTask(player));
                    }
                    Timber.d("mediaUriList after" + Arrays.toString(player.mPrefs.mediaUriList.toArray()));
                }
                return;
            }
            case 3: {
                PlayerActivity player = activity;

                Timber.d("quickAccountMenuButton click");
                PlayerActivity.isPreparing = true;
                player.leavePlayer();
                Intent accountIntent = new Intent(player.getApplicationContext(), AccountActivity.class);
                accountIntent.putExtra("quickkill", true);
                player.startActivityForResult(accountIntent, 100);
                player.setAway(true);
                return;

            }
            case 4: {
                PlayerActivity player = activity;

                // Kick does nothing without a player; otherwise it clears the pending visual task,
                // resets the clock icon and cancels any movement menu timer before reordering the
                // list.
                if (PlayerActivity.secondPlayer != null) {
                    player.handler.removeCallbacks(player.clearVisualTask);
                    player.timerButton.setImageResource(R.drawable.clarityclocksolid);
                    if (PlayerActivity.movementMenu != null) {
                        PlayerActivity.movementMenu.cancelTimer();
                    }
                    StringBuilder myUriList = RelaxHelpers.logAndBuild("forcePlaylistKick, myCurrentUri" + PlayerActivity.activePlayerIndex, new Object[0], "myUriLIst");
                    Uri[] channelUris = PlayerActivity.channelUris;
                    Timber.d(RelaxHelpers.logAndBuild(myUriList.append(Arrays.toString(channelUris)).toString(), new Object[0], "mediaUriList before").append(Arrays.toString(player.mPrefs.mediaUriList.toArray())).toString());
                    // On slot 0 the list is rewritten with channel 2 then channel 1, the escape is
                    // cancelled, both actors are hard-finished and the logo search is restarted
                    // before the player is rebuilt by initializePlayer.
                    if (PlayerActivity.activePlayerIndex == 0) {
                        player.mPrefs.updatingList = true;
                        player.mPrefs.updateMedia(player, channelUris[2], null);
                        player.mPrefs.updateMedia(player, channelUris[1], null);
                        player.handler.removeCallbacks(player.escapeRunnable);
                        RelaxHelpers.sendHardFinish(true, PlayerActivity.primaryActorPid);
                        RelaxHelpers.sendHardFinish(true, PlayerActivity.secondaryActorPid);
                        Actors.send(PlayerActivity.actorPid, new RediscoverLogo(PlayerActivity.lastSentTag, false));

                        player.initializePlayer();
                    } else if (PlayerActivity.activePlayerIndex == 1) {
                        player.mPrefs.updatingList = true;
                        player.mPrefs.updateMedia(player, channelUris[2], null);
                        player.mPrefs.updateMedia(player, channelUris[0], null);

                        player.initializePlayer();
                    }
                    // The movement menu is refreshed after any list change so it shows the new
                    // order.
                    if (PlayerActivity.movementMenu != null) {
                        PlayerActivity.movementMenu.refresh();
                    }
                    Timber.d("mediaUriList after" + Arrays.toString(player.mPrefs.mediaUriList.toArray()));

                }
                return;
            }
            case 5: {
                PlayerActivity player = activity;

                // The soft cloud action needs a player; a pending logo match is cancelled and the
                // movement menu countdown is stopped first.
                if(PlayerActivity.secondPlayer != null) {
                    Timber.d("testSoftCloudTrigger, offPiste " + PlayerActivity.playbackLocked);
                    PlayerActivity.logoMatchPending = false;
                    if(PlayerActivity.movementMenu != null) {
                        PlayerActivity.movementMenu.countdown.stop();
                    }
                       // Three outcomes: with no logo match, no lock and no jolt the soft cloud
                       // starts here; while locked on slot 2 the player is paused, or stopped if
                       // it is already paused; in every other case a CLOUD_ACCEPTED broadcast is
                       // sent.
                       if (!PlayerActivity.logoMatchActive && !PlayerActivity.playbackLocked && !PlayerActivity.jolting) {
                        player.triggerSoftCloud();
                       } else if(PlayerActivity.playbackLocked && PlayerActivity.activePlayerIndex == 2) {
                           if(PlayerActivity.secondPlayer.isPlaying()) {
                               PlayerActivity.secondPlayer.pause();
                           }
                               else {
                               PlayerActivity.secondPlayer.stop();
                           }
                       } else {
                            Intent intent = new Intent();

                            intent.setAction("passMessage");
                            intent.putExtra("command", "CLOUD_ACCEPTED");
                            // Same seconds conversion as case 0, with the floor of 20 seconds.
                            double timeout = Double.parseDouble(player.mPrefs.timeoutMs);
                            double timeoutSeconds = Math.max(20.0, timeout / 1000.0);
                            intent.putExtra("timeout", timeoutSeconds);
                            intent.putExtra("whence", 0.0);
                            player.sendBroadcast(intent);
                        }
                    }

                return;
            }
            case 6: {
                PlayerActivity player = activity;

                Log.i(".PlayerActivity", "mPrefs.lastMediaUri " + player.mPrefs.lastMediaUri);

                // Logs the current item's title; getCurrentMediaItem() can be null on an empty
                // playlist, so this line assumes at least one item is loaded.
                if(PlayerActivity.secondPlayer != null) {
                    Log.i(".PlayerActivity", "player.getCurrentMediaItem().mediaId " + PlayerActivity.secondPlayer.getCurrentMediaItem().mediaMetadata.title);
                }

                if(PlayerActivity.secondPlayer != null) {
                    Log.i(".PlayerActivity", "switcherinoMediaItems player items count " + PlayerActivity.secondPlayer.getMediaItemCount());
                    Log.i(".PlayerActivity", "switcherinoMediaItems curr item index " + PlayerActivity.secondPlayer.getCurrentMediaItemIndex());

                    Log.i(".PlayerActivity", "switcherinoMediaItems offPiste " + PlayerActivity.playbackLocked);
                    // Any pending escape is dropped before seeking; the lock toggle below
                    // reschedules it when needed, so at most one escape stays queued.
                    player.handler.removeCallbacks(player.escapeRunnable);

                    // Moves between playlist items and adjusts activePlayerIndex by the same step,
                    // so it mirrors the item index only if the two started equal.
                    if (PlayerActivity.secondPlayer.hasNextMediaItem()) {
                        Log.i(".PlayerActivity", "MediaItem player went next after " + PlayerActivity.secondPlayer.getClock().elapsedRealtime());
                        // From item 1 this goes back to item 0, so with three items presses from
                        // item 0 alternate 0, 1, 0, 1 and never reach item 2 this way.
                        if(PlayerActivity.secondPlayer.getCurrentMediaItemIndex() == 1) {
                            Log.i(".PlayerActivity", "MediaItem forced player previous after " + PlayerActivity.secondPlayer.getClock().elapsedRealtime());
                            PlayerActivity.secondPlayer.seekToPreviousMediaItem();
                            PlayerActivity.activePlayerIndex -= 1;
                        } else {
                            PlayerActivity.secondPlayer.seekToNextMediaItem();
                            // activePlayerIndex 0 becomes 1 and 1 becomes 2, while 2 or above
                            // wraps to 0.
                            if (PlayerActivity.activePlayerIndex <= 1) {
                                PlayerActivity.activePlayerIndex += 1;
                            } else {
                                PlayerActivity.activePlayerIndex = 0;
                            }
                            Log.i(".PlayerActivity", "MediaItem myCurrentUri " + PlayerActivity.activePlayerIndex);
                        }
                    } else if (PlayerActivity.secondPlayer.hasPreviousMediaItem()) {
                        PlayerActivity.secondPlayer.seekToPreviousMediaItem();
                        PlayerActivity.activePlayerIndex -= 1;
                        if (PlayerActivity.activePlayerIndex == 1 && PlayerActivity.secondPlayer.hasPreviousMediaItem()) {
                            PlayerActivity.secondPlayer.seekToPreviousMediaItem();
                            PlayerActivity.activePlayerIndex -= 1;
                            Log.i(".PlayerActivity", "MediaItem double previous, myCurrentUri " + PlayerActivity.activePlayerIndex);
                        }
                        Log.i(".PlayerActivity", "MediaItem player went previous, myCurrentUri " + PlayerActivity.activePlayerIndex);
                    }
                }

                Log.i(".PlayerActivity", "offpiste was " + PlayerActivity.playbackLocked);
                // Each press flips playbackLocked and offPiste together; locking schedules
                // escapeRunnable after timeoutMs milliseconds and unlocking cancels it.
                if(!PlayerActivity.playbackLocked) {
                    Log.i(".PlayerActivity", "press causes us to go offpiste ");
                    PlayerActivity.playbackLocked = PlayerActivity.offPiste = true;
                    player.backPressedOffPiste = false;
                    // This parses timeoutMs with Integer.parseInt, while cases 0 and 5 use
                    // Double.parseDouble on the same string.
                    player.handler.postDelayed(player.escapeRunnable, Integer.parseInt(player.mPrefs.timeoutMs));
                } else {
                    Log.i(".PlayerActivity", "press while offpiste causes us to return on piste ");
                    PlayerActivity.playbackLocked = PlayerActivity.offPiste = false;
                    player.handler.removeCallbacks(player.escapeRunnable);
                }
                return;
            }
            case 7: {
                PlayerActivity player = activity;

                player.showSettings();
                return;
            }
            case 8: {
                PlayerActivity player = activity;

                // The view's scale is reset to 1 before the next resize mode is picked, so scales
                // left over from an earlier mode do not add up.
                PlayerActivity.playerView.setScale(1);
                int orientation = player.getResources().getConfiguration().orientation;
                boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
                Timber.d(RelaxHelpers.concatBoolean("portrait ", portrait));

                // name of the video renderer that is currently started
                String renderer = "";
                // Keeps the last renderer whose name contains "Video" and is started; if none
                // matches, index 0 stays, so renderer holds renderer 0's name, and with no player
                // it stays empty.
                if (PlayerActivity.secondPlayer != null) {
                    int videoRendererIndex = 0;
                    for (int i = 0; i < PlayerActivity.secondPlayer.getRendererCount(); i++) {
                        if (PlayerActivity.secondPlayer.getRenderer(i).getName().contains("Video")
                                && PlayerActivity.secondPlayer.getRenderer(i).getState() == Renderer.STATE_STARTED) {
                            videoRendererIndex = i;
                        }
                    }
                    renderer = PlayerActivity.secondPlayer.getRenderer(videoRendererIndex).getName();
                }
                Timber.d(RelaxHelpers.concatBoolean("portrait ", portrait));
                // The modes cycle FIT to ZOOM or FILL, ZOOM to FIT or FILL (on the
                // FfmpegVideoRenderer path) or to FILL, FILL to FIXED_WIDTH, FIXED_WIDTH to
                // FIXED_HEIGHT, and anything else back to FIT.
                if (PlayerActivity.playerView.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_FIT) {
                    // In landscape FIT always goes to ZOOM; in portrait a random boolean picks
                    // ZOOM or FILL with equal odds.
                    boolean pickFill = ThreadLocalRandom.current().nextBoolean();
                    if (!portrait || !pickFill) {
                        PlayerActivity.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                        Utils.showText(PlayerActivity.playerView, player.getString(R.string.video_resize_crop));
                    } else {
                        Utils.showText(PlayerActivity.playerView, player.getString(R.string.video_resize_fill));
                        PlayerActivity.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    }
                } else if (PlayerActivity.playerView.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_ZOOM && renderer.equals("FfmpegVideoRenderer")) {
                    // renderer can only equal "FfmpegVideoRenderer" when the loop above ran, so
                    // secondPlayer is non-null in this branch.
                    Format videoFormat = PlayerActivity.secondPlayer.getVideoFormat();
                    float aspect_ratio = (float) videoFormat.width / videoFormat.height;
                    float newWidth = PlayerActivity.playerView.getDisplay().getWidth() / aspect_ratio;
                    // newWidth divided by the same display width reduces to 1 / aspect_ratio, so a
                    // 1920x1080 video gives 1.7778 and an X ratio of 0.5625, whatever the display
                    // size; the Y ratio reduces the same way and is only logged.
                    float displayAspectRatioX = newWidth / PlayerActivity.playerView.getDisplay().getWidth();
                    float newHeight = PlayerActivity.playerView.getDisplay().getHeight() / aspect_ratio;
                    float displayAspectRatioY = newHeight / PlayerActivity.playerView.getDisplay().getHeight();
                    Timber.d("aspect_ratio " + aspect_ratio);
                    Timber.d("displayAspectRatioX trying to help fix size to screen as fill is bad for non-tv screens " + displayAspectRatioX);
                    Timber.d("displayAspectRatioY " + displayAspectRatioY);

                    if(portrait) {
                        Utils.showText(PlayerActivity.playerView, player.getString(R.string.video_resize_auto_fit));
                        PlayerActivity.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                        // Portrait squeezes the surface vertically by 2 - aspect_ratio: 16:9 gives
                        // 0.2222, 4:3 gives 0.6667, and a square video gives 1.
                        PlayerActivity.playerView.getVideoSurfaceView().setScaleY(2 - aspect_ratio);
                    } else {
                        Utils.showText(PlayerActivity.playerView, player.getString(R.string.video_resize_auto_fill));
                        PlayerActivity.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                        // Landscape uses FILL with X scaled by 1 / aspect_ratio, 0.5625 for 16:9,
                        // and Y reset to 1.
                        PlayerActivity.playerView.getVideoSurfaceView().setScaleX(displayAspectRatioX);
                        PlayerActivity.playerView.getVideoSurfaceView().setScaleY(1);
                    }

                } else if (PlayerActivity.playerView.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_ZOOM) {
                    // The ratio here is only logged; both surface scales go back to 1, undoing the
                    // scaling from the path above, and any exception from reading the format or
                    // views is printed while the switch to FILL still happens.
                    if (PlayerActivity.secondPlayer != null) {
                        try {
                            Format videoFormat = PlayerActivity.secondPlayer.getVideoFormat();
                            float aspect_ratio = (float) videoFormat.width / videoFormat.height;

                            float newWidth = PlayerActivity.playerView.getVideoSurfaceView().getWidth() / aspect_ratio;
                            float displayAspectRatioX = newWidth / PlayerActivity.playerView.getVideoSurfaceView().getWidth();
                            Timber.d("displayAspectRatioX " + displayAspectRatioX);
                            PlayerActivity.playerView.getVideoSurfaceView().setScaleX(1);
                            PlayerActivity.playerView.getVideoSurfaceView().setScaleY(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    PlayerActivity.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    Utils.showText(PlayerActivity.playerView, player.getString(R.string.video_resize_fill));
                } else if (PlayerActivity.playerView.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_FILL) {
                    // FILL becomes FIXED_WIDTH; the mode is set before the scale work, and scaleY
                    // is reset to 1 again after the try, even when there is no player.
                    PlayerActivity.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                    if (PlayerActivity.secondPlayer != null) {
                        try {
                            Format videoFormat = PlayerActivity.secondPlayer.getVideoFormat();
                            float aspect_ratio = (float) videoFormat.width / videoFormat.height;

                            // The view's own size is divided by the aspect ratio and then by the
                            // surface size; both ratios are only logged, and the surface scales
                            // are reset to 1.
                            float newWidth = PlayerActivity.playerView.getWidth() / aspect_ratio;
                            float displayAspectRatioX = newWidth / PlayerActivity.playerView.getVideoSurfaceView().getWidth();
                            float newHeight = PlayerActivity.playerView.getHeight() / aspect_ratio;
                            float displayAspectRatioY = newHeight / PlayerActivity.playerView.getVideoSurfaceView().getHeight();
                            Timber.d("displayAspectRatioX " + displayAspectRatioX);
                            Timber.d("displayAspectRatioY " + displayAspectRatioX);
                            PlayerActivity.playerView.getVideoSurfaceView().setScaleX(1);
                            PlayerActivity.playerView.getVideoSurfaceView().setScaleY(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    PlayerActivity.playerView.getVideoSurfaceView().setScaleY(1);
                    Utils.showText(PlayerActivity.playerView, player.getString(R.string.video_resize_width));
                } else  if (PlayerActivity.playerView.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH) {
                    ExoPlayer secondPlayer1 = PlayerActivity.secondPlayer;
                    if(secondPlayer1 != null) {
                        try {
                            Format videoFormat = secondPlayer1.getVideoFormat();
                            float aspect_ratio = (float) videoFormat.width / videoFormat.height;

                            // scaleX is the view width divided by the aspect ratio and then by the
                            // surface width: a 1920 wide view and surface with a 16:9 video give
                            // 1080 / 1920 = 0.5625, while a 1080 wide surface gives 1.0.
                            float newWidth = PlayerActivity.playerView.getWidth() / aspect_ratio;
                            float displayAspectRatioX = newWidth / PlayerActivity.playerView.getVideoSurfaceView().getWidth();
                            Timber.d("displayAspectRatioX " + displayAspectRatioX);
                            PlayerActivity.playerView.getVideoSurfaceView().setScaleX(displayAspectRatioX);
                            PlayerActivity.playerView.getVideoSurfaceView().setScaleY(1);
                            PlayerActivity.playerView.getVideoSurfaceView().refreshDrawableState();
                        } catch (Exception e) {
                            // On failure the whole view's X scale, not the surface's, is reset to
                            // 1 and the switch to FIXED_HEIGHT still goes ahead.
                            PlayerActivity.playerView.setScaleX(1);
                            e.printStackTrace();
                        }
                    }
                    PlayerActivity.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
                    Utils.showText(PlayerActivity.playerView, player.getString(R.string.video_resize_height));
                } else  {
                    // This branch closes the cycle from FIXED_HEIGHT or any other mode back to
                    // FIT, and sets scale-to-fit on the player when one exists.
                    PlayerActivity.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    if (PlayerActivity.secondPlayer != null) {
                        // With the alternate player enabled and present, its scale type is set
                        // through SettingsCallbacks(1) and the format math below is skipped.
                        if(player.mPrefs.useAltPlayer && player.altPlayer != null) {
                            PlayerActivity.secondPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                            player.altPlayer.setVideoScaleType(new SettingsCallbacks(1));
                            Utils.showText(PlayerActivity.playerView, player.getString(R.string.video_resize_auto_fit));
                        } else {
                            PlayerActivity.secondPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                            try {
                                Format videoFormat = PlayerActivity.secondPlayer.getVideoFormat();
                                float aspect_ratio = (float) videoFormat.width / videoFormat.height;

                                // The ratio is only logged; this path just redraws the surface and
                                // asks the view for a new layout so FIT takes effect.
                                float newWidth = PlayerActivity.playerView.getWidth() / aspect_ratio;
                                float displayAspectRatioX = newWidth / PlayerActivity.playerView.getVideoSurfaceView().getWidth();
                                Timber.d("displayAspectRatioX " + displayAspectRatioX);
                                PlayerActivity.playerView.getVideoSurfaceView().refreshDrawableState();
                                PlayerActivity.playerView.requestLayout();
                            } catch (Exception e) {
                                PlayerActivity.playerView.setScaleX(1);
                                e.printStackTrace();
                            }

                            Utils.showText(PlayerActivity.playerView, player.getString(R.string.video_resize_fit));
                        }
                    }
                }
                // Each resize branch ends here so the activity can record the new mode and the
                // controller stays on screen.
                player.updateResizeMode();
                PlayerActivity.keepControllerVisible();
                return;
            }
            case 9: {
                PlayerActivity player = activity;

                // Any orientation whose ordinal is not 0 becomes VIDEO, and ordinal 0 becomes
                // SYSTEM; the choice is applied, the button icon updated and its label shown for
                // 2500 ms.
                player.mPrefs.orientation = player.mPrefs.orientation.ordinal() != 0 ? Utils.Orientation.VIDEO : Utils.Orientation.SYSTEM;
                Utils.setOrientation(player, player.mPrefs.orientation);
                player.updateOrientationButton();
                Utils.showTextFor(PlayerActivity.playerView, player.getString(player.mPrefs.orientation.textResId), 2500);
                PlayerActivity.keepControllerVisible();
                return;
            }
            case 10: {
                PlayerActivity player = activity;

                Timber.d("breakout of app to upgrade guest user with new plan");
                // When the screen is not being kept alive while waiting, the upgrade address from
                // resources opens in a browser with extra request headers; otherwise the player is
                // left and the account screen opens with the quickkill extra.
                if(!PlayerActivity.keepScreenAliveWhenWaiting) {
                    String upgradeLink = player.getString(R.string.relaxoupgradenew);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeLink));
                    Bundle headers = new Bundle();
                    headers.putString("Authorization", "Bearer $token");
                    i.putExtra(Browser.EXTRA_HEADERS, headers);
                    player.startActivityForResult(i, 100);
                } else {
                    player.leavePlayer();
                    Intent accountIntent = new Intent(player.getApplicationContext(), AccountActivity.class);
                    accountIntent.putExtra("quickkill", true);
                    player.startActivityForResult(accountIntent, 100);
                }
                // Both paths use request code 100 and then mark the activity as away.
                player.setAway(true);
                return;
            }
            case 11: {
                PlayerActivity player = activity;

                Timber.d("just toggle the cc and update the view of whats possible next press");
                // Disables text tracks flagged default or forced and drops any text track
                // override, so captions turn off; this branch only ever switches them off.
                DefaultTrackSelector.Parameters parameters = player.trackSelector.buildUponParameters().setDisabledTextTrackSelectionFlags(C.SELECTION_FLAG_DEFAULT | C.SELECTION_FLAG_FORCED).clearOverridesOfType(C.TRACK_TYPE_TEXT).build();
                Toast.makeText(player, "CLOSED CAPTIONS: OFF",Toast.LENGTH_SHORT).show();
                // Unlike most branches this does not check secondPlayer for null before applying
                // the parameters.
                PlayerActivity.secondPlayer.setTrackSelectionParameters(parameters);
                Drawable showSubsButton = ContextCompat.getDrawable(player, R.drawable.exo_ic_subtitle_off);
                player.subtitlesButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, showSubsButton, null);
                return;
            }
            case 12: {
                PlayerActivity player = activity;

                // Reopens whatever mediaUri Prefs currently holds.
                player.openMedia(player.mPrefs.mediaUri);
                return;
            }
            case 13: {
                PlayerActivity player = activity;

                AlertDialog.Builder builder = new AlertDialog.Builder(player);
                builder.setMessage(player.getString(R.string.delete_query));
                // Confirming runs dialog action 4 on the activity; cancelling uses a plain
                // listener with code 0.
                builder.setPositiveButton(R.string.delete_confirmation, new PlayerDialogClickListener(player, 4));
                builder.setNegativeButton(android.R.string.cancel, new DialogButtonListener(0));
                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }
            case 14: {
                PlayerActivity player = activity;

                // While the screen is kept alive waiting, or with the prompt turned off, the main
                // menu opens directly; otherwise the prompt is shown first.
                if (PlayerActivity.keepScreenAliveWhenWaiting || !player.mPrefs.promptEnabled) {
                    player.showMainMenu();
                } else {
                    player.showPrompt(false, true);
                }
                return;
            }
            case 15: {
                togglePlayback();
                return;
            }
            case 16: {
                PlayerActivity player = activity;

                Timber.d("hardwareSoftwareToggle");
                AlertDialog.Builder builder = new AlertDialog.Builder(player);
                builder.setMessage(player.getString(R.string.request_hwsw));

                // The third choice is only offered with actors enabled; the three buttons map to
                // dialog actions 0, 1 and 2.
                if(player.mPrefs.actorsEnabled) {
                    builder.setNeutralButton(R.string.quadset, new PlayerDialogClickListener(player, 0));
                }
                builder.setPositiveButton(R.string.swset, new PlayerDialogClickListener(player, 1));
                builder.setNegativeButton(R.string.hwset, new PlayerDialogClickListener(player, 2));
                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }
            case 17: {
                PlayerActivity player = activity;

                // Tapping while the panel is visible hides it; the playlist buttons collapse back
                // to the single expand button only if the menu was expanded, shown by the expand
                // button being GONE, and the screen is not waiting.
                if (player.menuPanel != null) {
                    if (player.menuPanel.getVisibility() == View.VISIBLE) {
                        player.menuPanel.setVisibility(View.GONE);
                        if (player.expandButton.getVisibility() == View.GONE && !PlayerActivity.keepScreenAliveWhenWaiting) {
                            Utils.setVisible(player.playlistButton, false);
                            Utils.setVisible(player.kickButton, false);
                            Utils.setVisible(player.keepButton, false);
                            Utils.setVisible(player.timerButton, false);
                            Utils.setVisible(player.cloudButton, false);
                            Utils.setVisible(player.switchButton, false);
                            Utils.setVisible(player.expandButton, true);
                            // These buttons are hidden along with the panel, and the background is
                            // made INVISIBLE rather than GONE, so it keeps its space in the
                            // layout.
                            player.menuBackground.setVisibility(View.INVISIBLE);

                            player.resizeButton.setVisibility(View.GONE);
                            player.orientationButton.setVisibility(View.GONE);
                            player.hwSwButton.setVisibility(View.GONE);
                            player.deleteButton.setVisibility(View.GONE);
                            player.upgradeButton.setVisibility(View.GONE);

                            if (PlayerActivity.playerView != null) {
                                // The controller timeout is shortened to 7500 ms only if it was
                                // positive; a value of zero or below keeps the controller from
                                // hiding on its own, and that setting is left alone.
                                if (PlayerActivity.playerView.getControllerShowTimeoutMs() > 0) {
                                    PlayerActivity.playerView.setControllerShowTimeoutMs(7500);
                                }
                            }
                        }
                        // The layout request goes to the buttons' parent so the row is measured
                        // again after the visibility changes.
                        player.expandButton.getParent().requestLayout();
                    } else {
                        // A hidden panel is reopened through the activity instead of being made
                        // visible here.
                        player.showMenuPanel(false, true);
                    }
                }
                return;
            }
            case 18: {
                expandMenu();
                return;
            }
            default: {
                PlayerActivity player = activity;

                Timber.d("testClientReturn");
                // Every action code outside 0 to 18 ends up here.
                player.clientReturn();
            }
        }
    }

    /**
     * Undoes the collapse in case 17 for the playlist buttons only: they and the background are
     * shown and the expand button hidden; the resize, orientation, hardware/software, delete and
     * upgrade buttons are left as they are.
     */
    private final void expandMenu() {
        PlayerActivity player = activity;

        Timber.d("expandMenuJigsaw");
        Utils.setVisible(player.playlistButton, true);
        Utils.setVisible(player.kickButton, true);
        Utils.setVisible(player.keepButton, true);
        Utils.setVisible(player.timerButton, true);
        Utils.setVisible(player.switchButton, true);
        player.menuBackground.setVisibility(View.VISIBLE);
        Utils.setVisible(player.cloudButton, true);
        Utils.setVisible(player.expandButton, false);

        // Menu state is refreshed after the buttons become visible so their enabled state matches
        // the current slot, then the parent is laid out again.
        player.updateMenuState();
        player.expandButton.getParent().requestLayout();
    }

    /**
     * Behaves in three ways: while unlocked with a player it only schedules clearVisualQuickTask
     * after 300 ms and turns keep-screen-on off, without pausing; with no player it tries to start
     * one; while locked with a player it plays or pauses.
     */
    private final void togglePlayback() {
        PlayerActivity player = activity;

        if (!PlayerActivity.playbackLocked && PlayerActivity.secondPlayer != null) {
          player.handler.postDelayed(player.clearVisualQuickTask, 300);
            PlayerActivity.playerView.setKeepScreenOn(false);
        } else if(PlayerActivity.secondPlayer == null) {
            Timber.d("there was no player, first run?");
            Prefs prefs = player.mPrefs;
            // A saved "mediaUri" replaces the one in Prefs only when present; if neither holds
            // one, a toast asks for a playlist and nothing starts.
            String mediaUri = prefs.sharedPreferences.getString("mediaUri", null);
            if (mediaUri != null) {
                prefs.mediaUri = Uri.parse(mediaUri);
            }
            if (player.mPrefs.mediaUri == null) {
                Toast.makeText(player, "NOTHING TO PLAY!\n ADD YOUR M3U PLAYLIST", Toast.LENGTH_SHORT).show();
            } else {
                // jolting is cleared before the player is built so the new session does not start
                // in that state.
                PlayerActivity.jolting = false;
                player.initializePlayer();
            }
        } else {
            // what PlayerControlView's own play and pause buttons run (media3's Util button actions)
            String action;
            if (PlayerActivity.secondPlayer.getPlaybackState() == Player.STATE_ENDED
            || PlayerActivity.secondPlayer.getPlaybackState() == Player.STATE_IDLE) {
                // Any press that leads to play sets adOverlayVisible; a pause leaves it unchanged.
                PlayerActivity.adOverlayVisible = true;
                action = "dispatchPlay";
            } else if (PlayerActivity.secondPlayer.getPlayWhenReady()) {
                action = "dispatchPause";
            } else {
                action = "dispatchPlay";
                PlayerActivity.adOverlayVisible = true;
            }
            if (action.equals("dispatchPlay")) {
                // media3's play action also prepares an idle player and seeks an ended one back to
                // its default position, which is why IDLE and ENDED both map to play.
                Util.handlePlayButtonAction(PlayerActivity.secondPlayer);
            } else {
                Util.handlePauseButtonAction(PlayerActivity.secondPlayer);
            }
        }
    }
}
