package com.dradario.relaxoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.Format;
import androidx.media3.ui.PlayerView;

/**
 * Small view helpers of the main screen: messages on the video, button states, the navigation
 * bar and the screen orientation.
 */
public final class Utils {
    static final int TEXT_TIMEOUT_MS = 1200;

    private Utils() {
    }

    /** Orientation of the player screen: follow the video's shape, or the system's setting. */
    public enum Orientation {
        VIDEO(0, R.string.video_orientation_video),
        SYSTEM(1, R.string.video_orientation_system);

        public final int value;
        public final int textResId;

        Orientation(int value, int textResId) {
            this.value = value;
            this.textResId = textResId;
        }
    }

    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** The folder a document picker opens at: the Movies folder of the primary storage. */
    public static Uri getPickerOption() {
        return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + Environment.DIRECTORY_MOVIES);
    }

    public static boolean isPiPSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /** Tints the button's icon in the highlight colour, or takes the tint off. */
    public static void highlightButton(Context context, ImageButton button, boolean highlight) {
        if (button == null) {
            return;
        }
        if (highlight) {
            button.setColorFilter(ContextCompat.getColor(context, R.color.bedrock_highlight), PorterDuff.Mode.SRC_IN);
        } else {
            button.clearColorFilter();
        }
    }

    /** Enables or disables the button, dimming it while disabled. */
    public static void setButtonEnabled(Context context, ImageButton button, boolean enabled) {
        if (button == null) {
            return;
        }
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1.0f : 0.4f);
    }

    /** Marks the button as the active choice with the highlight background, or clears the mark. */
    public static void setButtonHighlighted(Context context, ImageButton button, boolean highlighted) {
        if (button == null) {
            return;
        }
        button.setBackground(highlighted ? ContextCompat.getDrawable(context, R.drawable.rounded_square_active_styled) : null);
    }

    /** Shows an on/off state on the button's icon: the active colour when on, white when off. */
    public static void setIconState(Context context, ImageButton button, boolean active) {
        if (button == null) {
            return;
        }
        button.setColorFilter(ContextCompat.getColor(context, active ? R.color.bedrock_highlight_torq : R.color.white), PorterDuff.Mode.SRC_IN);
    }

    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void showText(CustomPlayerView playerView, String text) {
        showTextFor(playerView, text, TEXT_TIMEOUT_MS);
    }

    /** Shows the text alone on the video for the given time. */
    public static void showTextFor(CustomPlayerView playerView, String text, int timeoutMs) {
        showOverlayText(playerView, text, timeoutMs);
        playerView.setIconVisible(false);
    }

    /** Shows the text on the video for the given time, leaving the message icon as it is. */
    public static void showOverlayText(CustomPlayerView playerView, String text, int timeoutMs) {
        playerView.removeCallbacks(playerView.hideRunnable);
        playerView.setCustomErrorMessage(text);
        playerView.postDelayed(playerView.hideRunnable, timeoutMs);
    }

    /** Hides the navigation and status bars until the user swipes them back. */
    public static void hideNavigationBar(Activity activity, PlayerView playerView) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(activity.getWindow(), playerView);
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * VIDEO turns the screen to the shape of the playing video (landscape when there is none yet);
     * SYSTEM leaves the orientation to the system's rotation setting.
     */
    public static void setOrientation(PlayerActivity activity, Orientation orientation) {
        if (orientation == Orientation.SYSTEM) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            return;
        }
        Format format = PlayerActivity.secondPlayer != null ? PlayerActivity.secondPlayer.getVideoFormat() : null;
        boolean portrait = format != null && format.height > format.width;
        activity.setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /** Undoes zooms and stretches of the view and its video surface, and the activity's filters. */
    public static void purifyPlayerVisualSettings(PlayerActivity activity, CustomPlayerView playerView) {
        playerView.setScaleX(1.0f);
        playerView.setScaleY(1.0f);
        playerView.setScale(1.0f);
        activity.clearAllVisualFilters();
    }
}
