/*
 * Performs one of eleven player actions on a long press, chosen by the mode fixed at construction,
 * against the PlayerActivity it was built with and that activity's static player view and actor
 * ids. Several actions flip Prefs fields and persist them with SharedPreferences apply, send
 * messages to the logo actors, or release and rebuild the player. The return value tells Android
 * whether the long press was consumed: mode 6 and mode 4 with a file URI return false, the others
 * true.
 */
package com.dradario.relaxoplayer;

import actor.proto.java.Actors;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.dradario.relaxoplayer.actors.BeginTimerExact;
import com.dradario.relaxoplayer.actors.KillTimerBetter;
import com.dradario.relaxoplayer.actors.RediscoverLogo;

import java.util.concurrent.ThreadLocalRandom;

import timber.log.Timber;

public final class PlayerLongClickListener2 implements View.OnLongClickListener {
    public final int mode;  // 0=toggle logo matching, 1=rebuild logos, 2=zoom, 3=random resize mode,
                            // 4=share, 5=reinitialize player, 6=tunneling dialog, 7=subtitle picker,
                            // 8=open settings, 9=caption settings, other=GL filters toggle
    public final PlayerActivity activity;

    public PlayerLongClickListener2(PlayerActivity playerActivity, int mode) {
        this.mode = mode;
        this.activity = playerActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (this.mode) {
            case 0: {
                /**
                 * Enables or disables logo matching live and shows the new state on the player.
                 */
                String correctString;

                Timber.d("alternating logomatching");
                Prefs prefs = activity.prefs;
                prefs.logoMatching = !prefs.logoMatching;
                // The flipped value is kept in the prefs field and persisted under logoMatching
                // with apply, so it survives a restart.
                SharedPreferences.Editor editor = prefs.preferences.edit();
                editor.putBoolean("logoMatching", prefs.logoMatching);
                editor.apply();
                // With a player view present, turning on starts BeginTimerExact(8000) on the actor
                // and lights the shuffle icon; turning off kills the timer tagged with
                // lastSentTag.
                if (PlayerActivity.playerView != null) {
                    if (activity.prefs.logoMatching) {
                        Actors.send(PlayerActivity.actorPid, new BeginTimerExact(8000L));
                        Utils.setIconState(activity.getApplicationContext(), activity.shuffleButton, true);
                        correctString = "on";
                    } else {
                        Actors.send(PlayerActivity.actorPid, new KillTimerBetter(PlayerActivity.lastSentTag));
                        correctString = "off";
                    }
                    PlayerActivity.playerView.setIconLogoMatch();
                    PlayerActivity.playerView.setExoErrorMessageText("TURNED LOGO MATCHING: " + correctString);
                }
                return true;
            }
            case 1: {
                Timber.d("nuking table of all logos for this channel" + PlayerActivity.lastSentTag);
                // Deletes the stored logos for lastSentTag, passing the current view scale, then
                // labels the view with the channel's real name or, when that is null, the raw tag.
                activity.roomHelper.nukeLogos(PlayerActivity.lastSentTag, PlayerActivity.playerView.getScaleX(), PlayerActivity.playerView.getScaleY(), new LogNukeAction(0));
                if (PlayerActivity.playerView != null) {
                    String channelRealName = PlayerActivity.getChannelRealName();
                    PlayerActivity.playerView.setIconClearDb();
                    if (channelRealName != null) {
                        CustomPlayerView customPlayerView = PlayerActivity.playerView;
                        customPlayerView.setExoErrorMessageTextAndIcon("REBUILD LOGOS FOR:\n" + channelRealName);
                    } else {
                        PlayerActivity.playerView.setExoErrorMessageTextAndIcon("REBUILD LOGOS FOR:\n" + PlayerActivity.lastSentTag);
                    }
                }
                // With matching on, the primary actor gets a hard finish and the actor is told to
                // rediscover the logo; a coin flip decides whether a 2-second BeginTimerExact
                // follows.
                if (activity.prefs.logoMatching) {
                    RelaxHelpers.sendHardFinish(false, PlayerActivity.primaryActorPid);
                    Actors.send(PlayerActivity.actorPid, new RediscoverLogo(PlayerActivity.lastSentTag, false));
                    if (ThreadLocalRandom.current().nextBoolean()) {
                        Actors.send(PlayerActivity.actorPid, new BeginTimerExact(2000));
                    }
                }
                return true;
            }
            case 2: {
                // Resize mode is forced to 4 and the surface's horizontal scale is read into
                // playbackSpeed, which the label shows as a percentage: a scale of 1.25 shows
                // /125%.
                activity.adMuted = true;

                if (PlayerActivity.playerView.getResizeMode() != 4) {
                    PlayerActivity.playerView.setResizeMode(4);
                }
                activity.playbackSpeed = PlayerActivity.playerView.getVideoSurfaceView().getScaleX();

                CustomPlayerView customPlayerView2 = PlayerActivity.playerView;
                // The view's pending hideRunnable is cancelled before the overlay is refreshed and
                // the label shown.
                customPlayerView2.removeCallbacks(customPlayerView2.hideRunnable);
                PlayerActivity.playerView.refreshOverlay();
                // shows the current surface scale as a percentage
                PlayerActivity.playerView.setCustomErrorMessage("/"+
                 (int)(activity.playbackSpeed*100.0f) + "%");
                CustomPlayerView customPlayerView3 = PlayerActivity.playerView;
                customPlayerView3.hideController();
                activity.autoStartChannel = true;
                activity.updateResizeIcon();
                PlayerActivity.keepControllerVisibleWithDelay();

            return  true;}
            case 3:
                // nextInt(0, 5) excludes 5, so the mode is one of 0 to 4 with equal chance.
                int theRandomNum = ThreadLocalRandom.current().nextInt(0, 5);
                Timber.d("theRandomNum for resizemode " + theRandomNum);
                PlayerActivity.playerView.setResizeMode(theRandomNum);
                activity.updateResizeIcon();
                PlayerActivity.keepControllerVisibleWithDelay();
                return true;
            case 4:
                // local files are not shared
                Uri uri2 = this.activity.prefs.mediaUri;
                if (uri2 == null || !"file".equals(uri2.getScheme())) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, this.activity.prefs.mediaUri);
                    String mediaType = this.activity.prefs.mediaType;
                    if (mediaType == null) {
                        intent.setType("video/*");
                    } else {
                        intent.setType(mediaType);
                    }
                    // so the receiving app can read the shared URI
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    this.activity.startActivity(intent);
                    return true;
                }
                // Returning false for a file URI leaves the long press unconsumed.
                return false;
            case 5:
                activity.initializePlayer();
                return true;
            case 6: {
                Timber.d("hardwareSoftwareToggle longclick");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The message shows the current tunneling state; the neutral split button appears
                // only with logo matching on and is labelled to switch logoSplitting the other
                // way. Buttons map to PlayerDialogClickListener codes 5, 6 and 7.
                String tunnelingState = activity.prefs.tunneling ? "ON" : "OFF";

                builder.setMessage(activity.getString(R.string.request_tunnelingchange) + ", currently: " + tunnelingState);
                if (activity.prefs.logoMatching) {
                    String splitButtonLabel = activity.getString(R.string.tunset_split_on);
                    if (activity.prefs.logoSplitting) {
                        splitButtonLabel = activity.getString(R.string.tunset_split_off);
                    }
                    builder.setNeutralButton(splitButtonLabel, new PlayerDialogClickListener(activity, 5));
                }
                builder.setPositiveButton(R.string.tunset_on, new PlayerDialogClickListener(activity, 6));
                builder.setNegativeButton(R.string.tunset_off, new PlayerDialogClickListener(activity, 7));
                builder.create().show();
                // This mode returns false after showing the dialog.
                return false;
            }
            case 7:
                // The permission dialog replaces the picker only when keepScreenAliveWhenWaiting
                // is off and askScope is set.
                if (!PlayerActivity.keepScreenAliveWhenWaiting && activity.prefs.askScope) {
                    activity.showPermissionDialog(true, false);
                } else {
                    activity.openSubtitlePicker(activity.prefs.mediaUri);
                }
                return true;
            case 8: {
                // The settings flag and jolt timers are saved before the settings activity starts
                // with request code 100; the player is then released, passing true only when
                // playbackLocked is off.
                activity.settingsOpened = true;
                activity.saveChosenJoltTimersForLaterRepop();

                Intent intent = new Intent(activity, SettingsActivity.class);
                intent.putExtra("quickkill", false);
                activity.startActivityForResult(intent, 100);
                activity.releasePlayer(!PlayerActivity.playbackLocked);
                return true;
            }
            case 9:  // launch system caption settings
                // Auto-rotation is enabled first; the captioning intent then goes through
                // startActivityOrShowError with request code 200.
                activity.enableAutoRotation();

                Log.d(".PlayerActivity","you presses subtitle button");
                activity.startActivityOrShowError(new Intent("android.settings.CAPTIONING_SETTINGS"), 200);
                return true;
            default: {
                // The icon shows the new state, the inverse of glFiltersToggle read before the
                // flip; both filter flags then take that value and are persisted under their own
                // keys.
                Utils.setIconState(activity, activity.fullscreenButton2, !activity.prefs.glFiltersToggle);
                Prefs prefs2 = activity.prefs;
                Boolean valueOf2 = !prefs2.glFiltersToggle;
                SharedPreferences.Editor editor2 = prefs2.preferences.edit();
                prefs2.glPartyFiltersToggle = valueOf2;
                prefs2.glFiltersToggle = valueOf2;
                editor2.putBoolean("glFiltersToggle", valueOf2);
                editor2.putBoolean("glPartyFiltersToggle", valueOf2);
                editor2.apply();

                // rebuild the player so the GL filter setting takes effect
                activity.releasePlayer(true);
                activity.initializePlayer();
                return true;
            }
        }
    }
}
