/*
 * Handles a click on one of the player's dialogs, with action choosing the effect. The effects are
 * opening a four-quadrant picker, switching quick-kill mode, launching a folder picker, deleting
 * the current media, toggling logo splitting, or switching tunneling and restarting playback.
 * Every action works through the activity passed in, reading or writing its prefs or static
 * PlayerActivity state. Preference changes are written with apply, so the in-memory Prefs field is
 * updated first and persisted asynchronously.
 */
package com.dradario.relaxoplayer;

import actor.proto.java.Actors;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.media3.ui.PlayerView;

import com.dradario.relaxoplayer.actors.SetLogoContourSplit;

import java.io.File;

public final class PlayerDialogClickListener implements DialogInterface.OnClickListener {
    public final PlayerActivity activity;
    public final int action;

    public PlayerDialogClickListener(PlayerActivity playerActivity, int action) {
        this.action = action;
        this.activity = playerActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            case 0:
                LayoutInflater inflater = activity.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_four_choices, null);

                // create the dialog using the dialog builder
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(dialogView);
                AlertDialog dialog = builder.create();

                // find buttons and set their on click listeners
                Button topLeftButton = dialogView.findViewById(R.id.topLeftButton);
                Button topRightButton = dialogView.findViewById(R.id.topRightButton);
                Button bottomLeftButton = dialogView.findViewById(R.id.bottomLeftButton);
                Button bottomRightButton = dialogView.findViewById(R.id.bottomRightButton);
                // Each quadrant button gets the new dialog and its index: 0 top-left, 1 top-right,
                // 2 bottom-left, 3 bottom-right.
                topLeftButton.setOnClickListener(new QuadrantPickListener(dialog, 0));
                topRightButton.setOnClickListener(new QuadrantPickListener(dialog, 1));
                bottomLeftButton.setOnClickListener(new QuadrantPickListener(dialog, 2));
                bottomRightButton.setOnClickListener(new QuadrantPickListener(dialog, 3));

                dialog.show();
                // The quadrant dialog replaces the clicked one: it is shown first, then the
                // original is cancelled.
                dialogInterface.cancel();
                break;
            case 1:
                // Actions 1 and 2 differ only in the ambient button icon and the flag passed to
                // startQuickKill.
                activity.ambientButton.setImageResource(R.drawable.typcnwaves);
                activity.startQuickKill(true);
                break;
            case 2:
                activity.ambientButton.setImageResource(R.drawable.tablerwaveselec);
                activity.startQuickKill(false);
                break;
            case 3:
                // Auto-rotation is enabled before the folder picker opens; its result comes back
                // under request code 10.
                activity.enableAutoRotation();
                Intent intent = PlayerActivity.createOpenDocumentIntent(Utils.getPickerOption(), Intent.ACTION_OPEN_DOCUMENT_TREE);
                activity.startActivityOrShowError(intent, 10);
                break;
            case 4:
                PlayerActivity playerActivity = this.activity;
                // The player is released before any delete is attempted, and the steps after the
                // delete run whether or not it worked.
                playerActivity.releasePlayer(true);

                // attempt the file delete
                boolean deleteFailed = false;
                try {
                    // Content URIs are deleted through DocumentsContract. File URIs are deleted
                    // only when writable, and other schemes are left alone. Failures are shown
                    // to the user, and the UI steps below run either way.
                    if (ContentResolver.SCHEME_CONTENT.equals(playerActivity.prefs.mediaUri.getScheme())) {
                        deleteFailed = !DocumentsContract.deleteDocument(playerActivity.getContentResolver(), playerActivity.prefs.mediaUri);
                    } else if (ContentResolver.SCHEME_FILE.equals(playerActivity.prefs.mediaUri.getScheme())) {
                        File file = new File(playerActivity.prefs.mediaUri.getSchemeSpecificPart());
                        if (file.canWrite()) {
                            deleteFailed = !file.delete();
                        } else {
                            deleteFailed = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    deleteFailed = true;
                }
                if (deleteFailed) {
                    Toast.makeText(playerActivity, "Unable to delete file", Toast.LENGTH_LONG).show();
                }

                // handling UI logic after delete
                if (playerActivity.currentMediaUri == null) {
                    // With no current media Uri the controller is kept on screen: auto-hide is
                    // switched off and a negative timeout stops PlayerView from hiding it.
                    // Otherwise playback moves to the next item.
                    PlayerActivity.controlsAutoHide = false;
                    PlayerView playerView = PlayerActivity.playerView;
                    playerView.setControllerShowTimeoutMs(-1);
                } else {
                    playerActivity.skipToNext();
                }
                break;
            case 5:
                Prefs prefs1 = this.activity.prefs;
                // The field is set before the message below is built, so SetLogoContourSplit
                // carries the new value; alternateLogoActive is cleared on every toggle.
                boolean isSplitting = !prefs1.logoSplitting;
                prefs1.logoSplitting = isSplitting;
                PlayerActivity.alternateLogoActive = false;
                prefs1.sharedPreferences.edit().putBoolean("logoSplitting", isSplitting).apply();


                Actors.send(PlayerActivity.timerPid, new SetLogoContourSplit(this.activity.prefs.logoSplitting));
                dialogInterface.cancel();
                break;
            case 6:
                Prefs prefs = activity.prefs;
                prefs.tunneling = true;
                prefs.sharedPreferences.edit().putBoolean("tunneling", activity.prefs.tunneling).apply();
                // The running track selector gets the new setting only when not offPiste and a
                // main player exists. The preference is saved and FirstUriPlaybackTask is posted
                // to the main looper either way.
                if (!PlayerActivity.offPiste && PlayerActivity.mainPlayer != null) {
                    activity.trackSelector.setParameters(activity.trackSelector.buildUponParameters().setTunnelingEnabled(this.activity.prefs.tunneling));
                }
                Handler handler = new Handler(activity.getApplicationContext().getMainLooper());
                handler.post(new FirstUriPlaybackTask());
                break;
            default:
                // Any action other than 0 to 6 turns tunneling off and saves it. Unlike action 6,
                // it leaves the track selector alone and posts SecondUriPlaybackTask.
                Prefs prefs2 = activity.prefs;
                prefs2.tunneling = false;
                prefs2.sharedPreferences.edit().putBoolean("tunneling", activity.prefs.tunneling).apply();
                new Handler(activity.getApplicationContext().getMainLooper()).post(new SecondUriPlaybackTask());
                break;
        }
    }

}
