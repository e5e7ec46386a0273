/*
 * Runs one of two jobs chosen by action. Action 0 turns a media Uri into a path and probes it
 * synchronously through FFmpegKit's native ffprobe call. It then posts the first usable video
 * frame rate back to the player activity on the UI thread, or a plain play-and-hide step when no
 * media information was obtained. Any other action sets the activity's thumbnail background to a
 * radial gradient of the given colors, optionally under a pattern. The three payload fields are
 * cast per action, so callers must pass matching types.
 */
package com.dradario.relaxoplayer;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.Level;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.MediaInformationJsonParser;
import com.arthenica.ffmpegkit.MediaInformationSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.SessionState;
import com.arthenica.ffmpegkit.StreamInformation;
import com.arthenica.smartexception.java.Exceptions;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public final class MediaInfoRunnable implements Runnable {
    /**
     * For action 0 these must be a PlayerActivity, a Uri and the play choice; for any other
     * action, a VisualMasterListener, an int[] of colors and the pattern switch.
     */
    public final Object target;
    public final Object argument;
    public final boolean flag;
    public final int action;

    public MediaInfoRunnable(Object target, Object argument, boolean flag, int action) {
        this.action = action;
        this.target = target;
        this.argument = argument;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (this.action) {
            case 0:
                PlayerActivity activity;
                Uri uri;
                boolean play;
                activity = (PlayerActivity) target;
                uri = (Uri) argument;
                play = flag;
                MediaInformation info = null;
                String filePath = null;
                // Cleared only when resolving a content Uri throws; the probe is then skipped and
                // the play-and-hide path runs.
                boolean pathFound = true;
                if ("content".equals(uri.getScheme())) {
                    try {
                        filePath = FFmpegKitConfig.b(activity, uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                        pathFound = false;
                    }
                } else if ("file".equals(uri.getScheme())) {
                    filePath = uri.getSchemeSpecificPart();
                } else {
                    // Other schemes, such as http, reach ffprobe as the full Uri string.
                    filePath = uri.toString();
                }
                if (pathFound) {
                    // get stream info
                    final MediaInformationSession session = getMediaInformationSession(filePath);
                    // The probe helper assigns m only when ffprobe returns 0.
                    info = session.m;
                }
                if (info != null) {
                    // frame rate of the first video stream that reports one, -1 if none
                    float frameRate = -1.0f;
                    Iterator<StreamInformation> iterator = info.a.iterator();
                    while (iterator.hasNext()) {
                        StreamInformation stream = iterator.next();
                        Timber.d("streamInformation.getRealFrameRate()" + stream.a("r_frame_rate"));
                        if (stream.a("codec_type") == null || !stream.a("codec_type").equals("video")) {
                            continue;
                        }
                        String avgFrameRate = stream.a("avg_frame_rate");
                        // avg_frame_rate is read as numerator/denominator, e.g. 30000/1001 gives
                        // about 29.97; a value without a slash is passed over. Because this is
                        // float division, a 0 denominator yields NaN or Infinity rather than an
                        // exception.
                        if (avgFrameRate.contains("/")) {
                            String[] parts = avgFrameRate.split("/");
                            frameRate = Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]);
                            // Only the first video stream with a slash-form rate counts.
                            break;
                        }
                    }
                    // The return keeps the fallback below from also being posted.
                    activity.runOnUiThread(new FrameRateResultRunnable(activity, frameRate, play));
                    return;
                }
                activity.runOnUiThread(new PlayAndHideRunnable(activity, play));
                break;
            default:
                final PlayerActivity.VisualMasterListener listener = (PlayerActivity.VisualMasterListener) target;
                int[] dominantColors = (int[]) argument;
                boolean equalizeFlag = flag;

                // Centred at 40% of the width and 50% of the height, with a 130 px radius and
                // corners rounded by 20 px.
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColors(dominantColors);
                gradientDrawable.setGradientCenter(0.4f, 0.5f);
                gradientDrawable.setGradientRadius((float) 130);
                gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
                gradientDrawable.setCornerRadius(20);

                Drawable pattern = listener.activity.getDrawable(R.drawable.my_large_pattern);

                // LayerDrawable draws in array order, so the pattern sits on top of the gradient;
                // a null pattern or a false flag leaves the gradient alone.
                if (pattern != null && equalizeFlag) {
                    Timber.d(("found pattern for logostifle"));
                    final Drawable[] drawables = {gradientDrawable, pattern};
                    LayerDrawable layerDrawable = new LayerDrawable(drawables);
                    listener.activity.thumbnailView.setBackground(layerDrawable);
                } else {
                    Timber.d(("not found pattern for logostifle"));
                    listener.activity.thumbnailView.setBackground(gradientDrawable);
                }
                break;
        }
    }



    @NonNull
    private static MediaInformationSession getMediaInformationSession(String filePath) {
        // Error-level logging, no banner, and JSON output of the format, stream and chapter
        // sections of the input.
        String[] command = {"-v", "error", "-hide_banner", "-print_format", "json", "-show_format", "-show_streams", "-show_chapters", "-i", filePath};

        MediaInformationSession session = new MediaInformationSession(command);
        // Running state and start time are set before the native call; completed state, return
        // code and end time follow whatever code it returns.
        session.h = SessionState.RUNNING;
        session.c = new Date();

        try {
            // The return code is used at once, so the calling thread waits for the whole probe.
            final int returnCode = FFmpegKitConfig.nativeFFprobeExecute(session.a, session.e);

            session.i = new ReturnCode(returnCode);
            session.h = SessionState.COMPLETED;
            session.d = new Date();

            // Only on a zero return: the c values of logs whose b_2 is Level.AV_LOG_STDERR are
            // joined in order and given to MediaInformationJsonParser.a.
            if (returnCode == 0) {
                List<Log> logs = session.f();
                StringBuilder output = new StringBuilder();

                int logsSize = logs.size();
                for (int i = 0; i < logsSize; i++) {
                    Log log = logs.get(i);

                    if (log.b_2 == Level.AV_LOG_STDERR) {
                        output.append(log.c);
                    }
                }

                session.m = MediaInformationJsonParser.a(output.toString());
            }
        } catch (Exception e) {
            // Any exception marks the session failed, but the session is still returned, so
            // callers never get null.
            markSessionFailed(session, e);
        }
        return session;
    }

    /**
     * Stores the stack trace, sets FAILED and the end time, and logs a warning under the
     * ffmpeg-kit tag.
     */
    private static void markSessionFailed(MediaInformationSession session, Exception e) {
        session.j = Exceptions.getStackTraceString(e);
        session.h = SessionState.FAILED;
        session.d = new Date();
        android.util.Log.w("ffmpeg-kit", String.format("Get media information execute failed: %s.%s", FFmpegKitConfig.a(session.e), Exceptions.getStackTraceString(e)));
    }
}
