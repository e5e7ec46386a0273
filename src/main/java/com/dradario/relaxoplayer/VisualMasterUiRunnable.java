/*
 * Shows one of several status messages for the visual master listener, and the int argument means
 * something different for each id. It is passed straight to showColorBlot, used as a number of
 * seconds in the respite toast, treated as a zero-based scan attempt, or shown as a count in the
 * status text.
 */
package com.dradario.relaxoplayer;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;

public class VisualMasterUiRunnable implements Runnable {
    private final PlayerActivity.VisualMasterListener listener;
    private final int argument;
    private final int actionId;

    public VisualMasterUiRunnable(PlayerActivity.VisualMasterListener mRefreshIndicator, final int arg, final int identifier) {
        this.actionId = identifier;

        this.listener = mRefreshIndicator;
        this.argument = arg;
    }

    @Override
    public final void run() {
        switch (this.actionId) {
            case 2: {
                this.listener.activity.showColorBlot(this.argument);
                break;
            }
            case 1: {
                final int res = this.argument;

                // For example, an argument of 30 shows AUTO RESPITE 30s.
                Toast.makeText(
                        this.listener.activity.getApplicationContext(),
                        "AUTO RESPITE " + res + "s",
                        Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                // This case sits before case 0 in the source but is still only reached by ids
                // other than 0, 1 and 2. The argument is zero-based, so 0 reads attempt #1 of 5.
                this.listener.activity.showSnackbar(
                        "Adblocker scanning for broadcast logo... attempt #" + (this.argument + 1) + " of 5",
                        this.listener.activity.getString(R.string.detail_start_scan), true);
                break;
            }
            case 0: {
                // runOnUiThread runs the label task at once when already on the UI thread and
                // queues it otherwise.
                this.listener.activity.runOnUiThread(new ElapsedLabelTask(this.listener.activity, 0L, ""));

                View view =this.listener. activity.actionButton;
                if (view != null) {
                    view.setVisibility(VISIBLE);
                }

                view = this.listener.activity.statusText;
                if (view != null) {
                    // A zero count hides the status text; any other value, such as 3, is shown as
                    // its decimal text.
                    if (this.argument == 0) {
                        view.setVisibility(GONE);
                    } else {
                        view.setVisibility(VISIBLE);
                        TextView textView = this.listener.activity.statusText;
                        textView.setText(Integer.toString(this.argument));
                    }
                }

                DrawableCompat.setTint(this.listener.activity.accountButton .getDrawable(), this.listener.activity.getColor(R.color.ad_orange));
                DrawableCompat.setTint(this.listener.activity.ambientButton.getDrawable(), this.listener.activity.getColor(R.color.ad_orange));
                break;
            }
        }
    }
}
