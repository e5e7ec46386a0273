/*
 * Performs one UI reaction for the visual master listener against the listener's activity, chosen
 * by the id given at construction. The reactions are short toasts, showing or hiding the controls
 * layout, hiding the status views and retinting the account and ambient buttons, or handling a
 * back press that either keeps the current stream or reacts to an advert. Ids 2 and 7 do the same
 * thing. Because it changes views, it must run on the UI thread.
 */
package com.dradario.relaxoplayer;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.view.View;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;

import timber.log.Timber;

public class VisualMasterRunnable implements Runnable {
    private final PlayerActivity.VisualMasterListener listener;
    private final int actionId;

    public VisualMasterRunnable(PlayerActivity.VisualMasterListener mRefreshIndicator, final int identifier) {
        this.actionId = identifier;
        this.listener = mRefreshIndicator;
    }

    @Override
    public final void run() {
        switch (actionId) {
            case 3: {
                RelaxHelpers.showToast(listener.activity, "IT'S A TUMOR", Toast.LENGTH_SHORT);
                Utils.highlightButton(listener.activity.getApplicationContext(), listener.activity.shuffleButton, true);

                break;
            }
            case 1: {
                RelaxHelpers.showToast(listener.activity, "INFRACTION DETECTED", Toast.LENGTH_SHORT);
                break;
            }
            case 2: {
                listener.activity.controlsLayout.setVisibility(GONE);
                break;
            }
            case 5: {
                RelaxHelpers.showToast(listener.activity, "DISCOVERED AN INFRACTION ", Toast.LENGTH_SHORT);
                break;
            }
            case 4: {
                // statusText and actionButton are null-checked, but accountButton and
                // ambientButton are not, so both buttons must already exist when id 4 runs.
                View view = listener.activity.statusText; if (view != null) {
                    view.setVisibility(GONE);
                }

                view = listener.activity.actionButton; if (view != null) {
                    view.setVisibility(GONE);
                }
                DrawableCompat.setTint(listener.activity.accountButton.getDrawable(), listener.activity.getColor(R.color.bedrock_white_highlight));
                DrawableCompat.setTint(listener.activity.ambientButton.getDrawable(), listener.activity.getColor(R.color.bedrock_highlight_green_muted));
                break;
            }
            case 6: {
                RelaxHelpers.showToast(listener.activity, "UNSURE OF LOGO", Toast.LENGTH_SHORT);
                break;
            }
            case 8: {
                // a second back press within 40 seconds while not off piste means the user wants to keep the stream
                if (!PlayerActivity.offPiste &&
                        (System.currentTimeMillis() - this.listener.activity.lastDoubleBackTime) / 1000 < 40) {

                    Timber.d("double forceful back press to take away from offPiste is signal for keep");

                    RelaxHelpers.showToast(this.listener.activity, "Desire For Keep Detected", Toast.LENGTH_LONG);
                    Utils.highlightButton(this.listener.activity.getApplicationContext(), this.listener.activity.shuffleButton, true);
                    // performClick runs the shuffle button's own click handler as if the user
                    // pressed it; after that, the player view shows the keep-stream state.
                    this.listener.activity.shuffleButton.performClick();
                    PlayerActivity.playerView.setIconTempKeepStream();
                    PlayerActivity.playerView.setExoErrorMessageTextAndIcon("Keeping Current Stream");
                } else {
                    // Both advert branches click the play button. adBlockMode 1 only shows the
                    // mute state, while any other mode also shows a toast and the kill-stream
                    // state.
                    if (this.listener.activity.prefs.adBlockMode == 1) {
                        Timber.d("performed click for cloud accepted (mute only)");
                        this.listener.activity.playButton.performClick();

                        PlayerActivity.playerView.setIconTempMute();
                        PlayerActivity.playerView.setExoErrorMessageTextAndIcon("\nAdblocker Mute Adbreak");
                    } else {
                        Timber.d("performed click for cloud accepted");
                        this.listener.activity.playButton.performClick();
                        RelaxHelpers.showToast(this.listener.activity, "Advert Detected", Toast.LENGTH_SHORT);

                        PlayerActivity.playerView.setIconTempKillStream();
                        PlayerActivity.playerView.setExoErrorMessageTextAndIcon("\nKilling Advert");
                    }
                }

                break;
            }
            case 7: {
                listener.activity.controlsLayout.setVisibility(GONE);
                break;
            }
            // Id 0 is the only case that makes the controls layout visible again after id 2 or 7
            // hid it.
            case 0: {
                this.listener.activity.controlsLayout.setVisibility(VISIBLE);
                break;
            }
            // Used for every id not listed, including negatives and anything above 8.
            default: {
                RelaxHelpers.showToast(listener.activity, "ASSUMING TUMOR FOR NOW", Toast.LENGTH_SHORT);
            }
        }
    }
}
