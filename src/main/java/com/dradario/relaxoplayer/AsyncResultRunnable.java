/*
 * Carries the outcome of background work back into one of three UI updates, chosen by the id given
 * at construction. These are showing a grabbed logo bitmap on the player activity for a limited
 * time, attaching a chosen subtitle file to the playing media item, or recoloring the account
 * button for a true or false status. Both Object slots are cast by that id, so callers must pass
 * the matching types.
 */
package com.dradario.relaxoplayer;

import static android.view.View.VISIBLE;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.media3.common.MediaItem;

import java.util.Collections;

import timber.log.Timber;

public class AsyncResultRunnable implements Runnable {
    private final int actionId;
    private final Object first;
    private final Object second;

    public AsyncResultRunnable(final int callid, final Object firstpart, final Object secondpart) {
        this.actionId = callid;
        this.first = firstpart;
        this.second = secondpart;
    }

    @Override
    public final void run() {
        // Id 1 expects a PlayerActivity and a Bitmap, id 0 a SubtitleFetcher and a Uri, and every
        // other id a HunterMasterListener and a non-null Boolean.
        switch (actionId) {
            case 1: {
                final PlayerActivity activity = (PlayerActivity)first;
                final Bitmap resource = (Bitmap) second;
                if (resource != null) {
                    activity.lastLogoGrab.setMaxHeight(resource.getHeight());
                    activity.lastLogoGrab.setMaxWidth(resource.getWidth());
                    activity.lastLogoGrab.setImageBitmap(resource);
                    activity.helperPending = false;
                }
                // The logo view is made visible even when the bitmap is null; it then keeps
                // whatever image it already had, and helperPending stays as it was.
                activity.lastLogoGrab.setVisibility(VISIBLE);

                int myCheckpointTime = 18000;
                // hide the grabbed logo again after the delay
                PlayerActivity.playerView.removeCallbacks(activity.helperRunnable);
                PlayerActivity.playerView.postDelayed(activity.helperRunnable, (long) myCheckpointTime);
                break;
            }
            case 0: {
                final SubtitleFetcher activity = (SubtitleFetcher)first;
                final Uri path = (Uri) second;

                // The Uri is saved before anything else, so the choice persists even when no
                // player or media item is there to apply it to.
                activity.activity.prefs.setSubtitleUri(path);
                if (PlayerActivity.mainPlayer != null) {
                    final MediaItem myMediaItem = PlayerActivity.mainPlayer.getCurrentMediaItem();
                    if (myMediaItem != null) {
                        // The chosen file becomes the only subtitle configuration and replaces any
                        // already on the item.
                        final MediaItem.SubtitleConfiguration mSubConfig = SubtitleUtils.buildSubtitleConfiguration(activity.activity, path, null, true);
                        final MediaItem newMediaItem = myMediaItem.buildUpon()
                                .setSubtitleConfigurations(Collections.singletonList(mSubConfig))
                                .build();
                        // Passing false asks Media3 not to reset the playback position, so
                        // playback carries on from where it was with the new subtitle.
                        PlayerActivity.mainPlayer.setMediaItem(newMediaItem, false);
                    }
                }

                break;
            }
            default: {
                final PlayerActivity.HunterMasterListener listener = (PlayerActivity.HunterMasterListener)first;
                final Boolean conditional = (Boolean) second;
                if (listener.activity.accountButton != null) {
                    if (conditional) {
                        Timber.d("well");
                        listener.activity.accountButton.setImageResource(R.drawable.ic_baseline_account_circle_green_24);
                    } else {
                        Timber.d("not well");
                        listener.activity.accountButton.setImageResource(R.drawable.ic_baseline_account_circle_24);
                        DrawableCompat.setTint(listener.activity.accountButton.getDrawable(), listener.activity.getColor(R.color.bedrock_highlight_muted));
                    }
                }
            }
        }
    }
}
