/*
 * Receives each screenshot grab as a bitmap, possibly null, and decides whether it counts as a
 * fresh frame. Grabs whose centre pixel and hash repeat the previous one build a streak that can
 * restart the primary stream or reject the grab. While an advert flag is set, first-frame hashes
 * saved per stream catch a repeated opening frame. Accepted grabs raise the activity's frameCount,
 * post UI action 21 and go to the timer actor; rejected ones lower it, post action 22 and may
 * start a fallback. All state lives on the activity or static PlayerActivity fields, so each call
 * depends on earlier ones.
 */
package com.dradario.relaxoplayer;

import actor.proto.java.Actors;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import androidx.media3.common.Format;

import com.dradario.relaxoplayer.actors.LatestImageOre;
import com.dradario.relaxoplayer.utils.ImageHashGenerator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import timber.log.Timber;

public final class ScreenshotProcessor implements Function1<Bitmap, Unit> {
    public final PlayerActivity activity;
    public final long requestTime;
    public final Format format;

    @Override
    public final Unit invoke(Bitmap bitmap) {
        PlayerActivity activity2 = this.activity;
        // Set on every call, including those skipped below.
        PlayerActivity.autoPlayEnabled = true;

        // Grabs requested less than 30 s after lastVolumeTime are ignored: with lastVolumeTime
        // 100000, a request at 120000 is skipped and one at 131000 is processed.
        if (requestTime < PlayerActivity.lastVolumeTime + 30000) {
            Timber.d("we prevented a screenshot processing after shutdown request");
        } else {
            // true when this grab should be treated as unsuccessful
            boolean grabRejected = false;
            if (bitmap != null) {
                Timber.e("bitmap w " + bitmap.getWidth());
                Timber.e("bitmap size " + bitmap.getByteCount());
            }

            // The width check guards the centre read; a 1920x1080 bitmap is sampled at (960, 540).
            if (bitmap != null && bitmap.getWidth() > 0) {
                int currentImageWidth = bitmap.getWidth();
                int currentImageHeightToUse = bitmap.getHeight();
                int currentImageCenterColor = bitmap.getPixel(currentImageWidth / 2, currentImageHeightToUse / 2);
                // The costlier hash is computed only when the centre colour matches the previous
                // grab's.
                if (currentImageCenterColor == activity2.lastCenterColor) {
                    Timber.e("numGoodScreenGrabs " + activity2.frameCount);
                    Timber.e("currentImageCenterColor " + currentImageCenterColor);
                    String hash = ImageHashGenerator.hashBitmap(bitmap);
                    if (hash.equals(activity2.lastImageHash)) {
                        Timber.e("prevented a same thing from being reassessed as if new, " + hash);
                        activity2.sameHashStreak++;
                        // Outside offPiste, the sixth repeat in a row posts ThirdUriPlaybackTask
                        // and zeroes the streak, so only in offPiste mode can the streak pass 10
                        // and reject the grab here.
                        if (activity2.sameHashStreak > 5 && !PlayerActivity.offPiste) {
                            Timber.e("restarting primary stream ");
                            new Handler(activity2.getApplicationContext().getMainLooper()).post(new ThirdUriPlaybackTask());
                            activity2.lastCenterColor = -1;
                            activity2.sameHashStreak = 0;
                            activity2.lastImageHash = "";
                        } else {
                            Timber.d("looks like a stream is failing to produce fresh content, " + activity2.sameHashStreak);
                        }
                        grabRejected = activity2.sameHashStreak > 10;
                    }

                    // Outside offPiste and with no advert flag set, a grab is rejected if the
                    // streak is above 2 or fewer than 10 frames are counted. A download must also
                    // be running, more than 5 frames counted, or lastGrabPosition past 3000.
                    // Example: frameCount 7 with streak 0 is rejected.
                    if (((activity2.sameHashStreak > 2 || activity2.frameCount < 10) && !PlayerActivity.offPiste) && (PlayerActivity.isDownloading || activity2.frameCount > 5 || activity2.lastGrabPosition > 3000) && !PlayerActivity.advertActive && !PlayerActivity.advertCloud && !PlayerActivity.adEverOver) {
                        grabRejected = true;
                    }
                    Timber.d("lol same centre pixel color detected, means it is worth checking the rest by hash: " + hash);
                    // The streak restarts once more than 5 frames are counted or it has passed 10.
                    if (activity2.frameCount > 5 || activity2.sameHashStreak > 10) {
                        activity2.sameHashStreak = 0;
                    }
                    // Stored whether or not the grab was rejected, so the next call compares
                    // against this one.
                    activity2.lastImageHash = hash;
                }
                activity2.lastCenterColor = currentImageCenterColor;
            }
            if (bitmap != null && !grabRejected) {
                Timber.d("isAdvert " + PlayerActivity.advertActive);

                Timber.d("isAdvertCloud " + PlayerActivity.advertCloud);

                String hash = null;
                // A grab at frameCount 0 or 1 returns early, with nothing counted, posted or sent,
                // when its hash equals the saved first-frame hash of the active stream. That
                // stream is primary outside offPiste, secondary at index 1 and tertiary at index
                // 2.
                if (PlayerActivity.advertActive || PlayerActivity.adEverOver || PlayerActivity.advertCloud) {
                    hash = ImageHashGenerator.hashBitmap(bitmap);
                    Timber.d("greenscreen assurances numGoodScreenGrabs " + activity2.frameCount);
                    Timber.d("hash "+hash);
                    Timber.d("lastFirstFramePrimaryImageHash " + activity2.lastFirstFramePrimaryImageHash);
                    Timber.d("lastFirstFrameSecondaryImageHash " + activity2.lastFirstFrameSecondaryImageHash);
                    Timber.d("lastFirstFrameTertiaryImageHash " + activity2.lastFirstFrameTertiaryImageHash);
                    if (activity2.frameCount <= 1 && !PlayerActivity.offPiste && PlayerActivity.endResetFlag && hash != null && hash.equals(activity2.lastFirstFramePrimaryImageHash)) {
                        Timber.e("prevented a greenscreen or something single color from being assessed on primary");
                        return null;
                    }
                    if (activity2.frameCount <= 1 && PlayerActivity.offPiste && PlayerActivity.currentMediaIndex == 1 && PlayerActivity.cruisingFrameRendered && hash != null && hash.equals(activity2.lastFirstFrameSecondaryImageHash)) {
                        Timber.e("prevented a greenscreen or something single color from being assessed on secondary");
                        return null;
                    }
                    if (activity2.frameCount <= 1 && PlayerActivity.offPiste && PlayerActivity.currentMediaIndex == 2 && PlayerActivity.bufferingFlag && hash != null && hash.equals(activity2.lastFirstFrameTertiaryImageHash)) {
                        Timber.e("prevented a greenscreen or something single color from being assessed on tertiary");
                        return null;
                    }
                }
                // At frameCount 0 or below the grab counts as a first frame. Its hash is stored
                // for each stream whose flag is set, reusing the hash from above when one was
                // computed.
                if (activity2.frameCount <= 0) {
                    if (PlayerActivity.endResetFlag) {
                        activity2.lastFirstFramePrimaryImageHash = hash != null ? hash : ImageHashGenerator.hashBitmap(bitmap);
                        Timber.d("saving lastFirstFramePrimaryImageHash " + activity2.lastFirstFramePrimaryImageHash);
                    }
                    if (PlayerActivity.cruisingFrameRendered) {
                        activity2.lastFirstFrameSecondaryImageHash = hash != null ? hash : ImageHashGenerator.hashBitmap(bitmap);
                        Timber.d("saving lastFirstFrameSecondaryImageHash " + activity2.lastFirstFrameSecondaryImageHash);
                    }
                    if (PlayerActivity.bufferingFlag) {
                        activity2.lastFirstFrameTertiaryImageHash = hash != null ? hash : ImageHashGenerator.hashBitmap(bitmap);
                        Timber.d("saving lastFirstFrameTertiaryImageHash " + activity2.lastFirstFrameTertiaryImageHash);
                    }
                }
                activity2.frameCount++;
                if (!PlayerActivity.offPiste) {
                    PlayerActivity.gentleReturnEligibleB = true;
                }
                // Action 21 is posted after frameCount has been raised.
                activity2.runOnUiThread(new PlayerActionRunnable(activity2, 21));
                boolean isFinishing = activity2.isFinishing();
                Timber.d("isFinishing() " + isFinishing);
                // Media3 gives bitrate in bits per second, or Format.NO_VALUE (-1) when unknown.
                int adaptiveStreamQuality = format.bitrate;
                Timber.d("adaptiveStreamQuality " + adaptiveStreamQuality + " bps");
                // The bitmap is sent only while activityCreated is set; isFinishing is only
                // logged.
                if (PlayerActivity.activityCreated) {
                    Actors.send(PlayerActivity.timerPid, new LatestImageOre(bitmap, PlayerActivity.currentChannelName, adaptiveStreamQuality));
                } else {
                    Timber.d("prevented a sending of this screengrab due to app finishing () or not alive: " + PlayerActivity.activityCreated);
                }
            } else {
                Timber.d("not a successful screengrap " + PlayerActivity.desiredDecoderPriority);
                // frameCount can drop below zero, and the next accepted grab is then treated again
                // as a first frame.
                activity2.frameCount--;
                if (!PlayerActivity.offPiste) {
                    PlayerActivity.gentleReturnEligibleB = false;
                }
                activity2.runOnUiThread(new PlayerActionRunnable(activity2, 22));
                Prefs prefs = activity2.prefs;
                boolean fallbackEnabled = prefs.screenshotFallbackEnabled;
                // Mode 6 raises decoderFallbackPending only when a decoder priority is set, and
                // mode 7 starts quick kill once, guarded by quickKillFallbackDone. Every other
                // case, including fallback disabled or offPiste, resets desiredDecoderPriority to
                // -1.
                if (fallbackEnabled && prefs.screenshotFallbackMode == 6 && !PlayerActivity.offPiste && PlayerActivity.desiredDecoderPriority >= 0) {
                    if (!PlayerActivity.decoderFallbackPending) {
                        PlayerActivity.decoderFallbackPending = true;
                    }
                } else if (!PlayerActivity.offPiste && fallbackEnabled && prefs.screenshotFallbackMode == 7 && !PlayerActivity.quickKillFallbackDone) {
                    PlayerActivity.quickKillFallbackDone = true;
                    activity2.startQuickKill(true);
                } else {
                    Timber.d("resetting disiredDecoderPriorityAsSetByScreenshotability to unset because we didn't need it to signal a codec fallback");
                    PlayerActivity.desiredDecoderPriority = -1;
                }
            }
        }
        return null;
    }

    /**
     * view is not stored; l becomes the request time checked against lastVolumeTime.
     */
    public ScreenshotProcessor(PlayerActivity activity, long l, Format format, View view) {
        this.activity = activity;
        this.requestTime = l;
        this.format = format;
    }
}
