/*
 * Downloads an XMLTV guide from the URL given as the task's first parameter into a file under the
 * app's files directory. It then passes that file to XMLTVParser, unzipping it first when the name
 * ends in .gz. onPreExecute runs first on the main thread, sets up the progress dialog and turns
 * the waypoint service's bumper setting on; doInBackground downloads and parses; onPostExecute
 * records the outcome in shared preferences. The parser receives this task and reports through
 * updateProgress, which can mark it cancelled. The cancelled flag and lastCancelTime are shared
 * between the dialog's cancel listener and doInBackground, which returns null, read as failure,
 * when either stops it.
 */
package com.dradario.relaxoplayer.skiptv.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.media3.common.util.UnstableApi;

import com.dradario.relaxoplayer.R;
import com.dradario.relaxoplayer.actors.WaypointManagerService;
import com.dradario.relaxoplayer.skiptv.models.xmltv.XMLTVParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

@UnstableApi public class DownloadXmlTask extends AsyncTask<String, Integer, Boolean> {

    public Context context;
    public WaypointManagerService waypointService;
    public ProgressDialog progressDialog;
    /**
     * Set by the dialog's cancel listener, by a failed dialog show, or by updateProgress;
     * doInBackground returns null if it is already set when it starts.
     */
    public boolean cancelled;
    public boolean quickDraw;
    /**
     * Stays -1 until a cancel, so the three-minute cooldown check in doInBackground cannot block a
     * task that was never cancelled.
     */
    public long lastCancelTime = -1;
    public SharedPreferences prefs;
    /**
     * Cleared by the neutral button that updateProgress adds; while it is false, updateProgress
     * posts no more dialog changes and the preference-based show in onPreExecute is skipped.
     */
    public boolean showProgressDialog = true;

    /**
     * Builds the dialog but does not show it; onPreExecute configures it and decides whether it
     * appears.
     */
    public DownloadXmlTask (Context context, WaypointManagerService waypointService, boolean quickDraw) {
        super();
        this.context = context;
        this.waypointService = waypointService;
        cancelled = false;
        this.quickDraw = quickDraw;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        progressDialog = new ProgressDialog(context);
    }

    /**
     * Called by the parser with a position and a maximum. When allowForOnce is set and the dialog
     * is still wanted, it posts a relabelling of the dialog with a Cancel button and a
     * hide-progress button. Separately, a call with onlyCancelOnFirstTapOrWhilst set, allowForOnce
     * clear and value above 1000 marks the task cancelled: 1001 does this, 1000 does not. Every
     * call then sets the dialog maximum and publishes the position.
     */
    public final void updateProgress(int value, int max, boolean allowForOnce, boolean onlyCancelOnFirstTapOrWhilst) {
        if (showProgressDialog && allowForOnce) {
            // The parser calls from the background thread; the dialog is changed on the main one.
            new Handler(Looper.getMainLooper()).post(() -> {
                Timber.d("update ui of showprogress when new");
                String extractingText = context.getResources().getString(R.string.loadingProgLabel);
                progressDialog.setMessage(extractingText);
                progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.dismiss();
                    }
                });
                progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getResources().getString(R.string.loadingProgOff), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressDialog = false;
                    }
                });
            });
        }
        if (onlyCancelOnFirstTapOrWhilst && !cancelled && !allowForOnce && value > 1000) {
            cancelled = true;
        }
        progressDialog.setMax(max);
        publishProgress(value, max);
    }

    @Override
    public final Boolean doInBackground(String... params) {

        boolean error = false;
        Timber.d("Try down load xmltv file");
        try {
            String tempXmlTvFileName = params[0];
            if (tempXmlTvFileName == null) {
                return null;
            }
            // three minute cooldown after the user cancelled
            if (lastCancelTime > System.currentTimeMillis() - (1000 * 60 * 3)) {
                Timber.e("too soon after cooldown request, preventing endless loop by user interference");
                return null;
            }
            if (cancelled) {
                Timber.e("we cancelled this DownloadXmlTask somewhere");
                return null;
            }

            // Stores the full URL as last_guide before any download starts, so it is recorded even
            // when the download fails.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = prefs.edit();
            e.putString("last_guide", tempXmlTvFileName);
            e.apply();

            if (tempXmlTvFileName.contains(File.separator)) {
                tempXmlTvFileName = tempXmlTvFileName.substring(tempXmlTvFileName.lastIndexOf(
                        File.separator) + 1, tempXmlTvFileName.length());
                Timber.d("tempXmlTvFileName: "+tempXmlTvFileName);
            }

            if (tempXmlTvFileName == null || tempXmlTvFileName.isEmpty()) {
                Timber.e("we cancelled this DownloadXmlTask somewhere");
                return null;
            }

            String tempXmlTvFilePath = context.getFilesDir() + File.separator + "splayer";
            Timber.d("tempXmlTvFileName path: "+tempXmlTvFilePath);
            File tempXmlTvFileDir = new File(tempXmlTvFilePath, tempXmlTvFileName);
            // An old copy is deleted and then recreated empty; otherwise the splayer directory is
            // created first so that createNewFile has a parent.
            if (tempXmlTvFileDir.exists()) {
                tempXmlTvFileDir.delete();
            } else {
                tempXmlTvFileDir.getParentFile().mkdirs();
            }

            tempXmlTvFileDir.createNewFile();

            Timber.d("Download from net");
            URL url = new URL(params[0]);

            // This first connection only reads the advertised length, and identity encoding asks
            // for an unencoded body so the length matches the bytes read later. It is then closed,
            // and the body comes through a second connection from url.openStream.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept-Encoding", "identity");
            int lengthOfFile = connection.getContentLength();
            if (lengthOfFile <= 0) {
                lengthOfFile = 1024 * 1024 * 10; // fallback of ten megabytes when the length is unknown
            }

            connection.disconnect();

            InputStream is = url.openStream();
            OutputStream os;

            Timber.d("lenghtOfFile: " + lengthOfFile);
            File zipFile = new File(tempXmlTvFilePath + File.separator + tempXmlTvFileName);
            try {
                os = new FileOutputStream(zipFile);
                byte data[] = new byte[1024];
                int count;
                long total = 0;

                // Copies in 1 KB chunks and reports the running byte total against the expected
                // length after each chunk; a read returning 0 or -1 ends the loop.
                while ((count = is.read(data)) > 0) {
                    os.write(data, 0, count);
                    total += count;
                    publishProgress((int) total, lengthOfFile);
                }
                os.close();
                is.close();
            } catch (Exception ex) {
                is.close();
                throw ex;
            }
            is.close();
            // Resets the shown position to 1 before parsing, after which the parser's
            // updateProgress calls take over.
            publishProgress(1, 100);

            try {
                GZIPInputStream gZIPInputStream;
                String pathToXml = zipFile.getAbsolutePath();
                // Takes the text after the last dot of the full path and lowercases it, so
                // guide.xml.gz and GUIDE.XML.GZ both take the gzip branch, while guide.xml is
                // parsed as plain XML.
                int iend = pathToXml.lastIndexOf(".");
                String extension = pathToXml.substring(iend + 1, pathToXml.length()).toLowerCase();
                Timber.d("File extension: " + extension);
                if (extension != null && extension.equals("gz")) { //get the .gz or gzip
                    Timber.d("gzip found!");
                    FileInputStream fis = new FileInputStream(zipFile);
                    gZIPInputStream = new GZIPInputStream(fis);
                    // Passing this lets the parser call updateProgress; quickDraw is passed
                    // through unchanged.
                    XMLTVParser.parse(context.getContentResolver(), gZIPInputStream, this, quickDraw);
                } else {
                    FileInputStream fis = new FileInputStream(zipFile);
                    XMLTVParser.parse(context.getContentResolver(), fis, this, quickDraw);
                }
            } catch (SQLException ex) {
                ex.getLocalizedMessage();
                error = true;
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                error = true;
            } catch (ConnectException ex) {
                ex.printStackTrace();
                error = true;
            } catch (IOException ex) {
                ex.printStackTrace();
                error = true;
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                error = true;

            }
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        }
        // Reached on success and after any caught exception, but not after the early null returns,
        // which leave the dialog and the bumper setting to onPostExecute.
        progressDialog.dismiss();
        waypointService.applyBumperSetting(false);
        return !error;
    }

    @Override
    public final void onPostExecute(Boolean result) {
        if (result == null || !result) {
            progressDialog.dismiss();
            waypointService.applyBumperSetting(false);
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("epg_loaded", false);
            e.apply();
            Toast.makeText(context, "Failed to load EPG data!", Toast.LENGTH_LONG).show();
        } else {
            waypointService.applyBumperSetting(false);
            SharedPreferences.Editor e = prefs.edit();
            if (!quickDraw) {
                e.putLong("last_guide_refreshed", System.currentTimeMillis());
            } else {
                Toast.makeText(context, "EPG ready!", Toast.LENGTH_SHORT).show();
                // Storing 1 instead of the current time keeps the recorded refresh time far in the
                // past after a quick load.
                e.putLong("last_guide_refreshed", 1);
                Timber.d("not telling prefs that we updated EPG so he can do it again fully real soon after quickdraw");
            }
            e.putBoolean("epg_loaded", true);
            e.apply();
        }
    }

    @Override
    public final void onPreExecute() {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        String extractingText = context.getResources().getString(R.string.savingLabel);
        progressDialog.setMessage(extractingText);

        progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, context.getResources().
                getString(R.string.loadingProgHide), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.dismiss();
            }
        });
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getResources().
                        getString(R.string.loadingProgCancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.dismiss();
                    }
                });
        progressDialog.setCancelable(true);
        try {
            boolean prefProgressAlwaysShow = prefs.getBoolean("show_epg_load_progress", false);
            boolean prefEpgLoaded = prefs.getBoolean("epg_loaded", false);
            // Because && binds tighter than ||, the dialog shows whenever epg_loaded is false,
            // whatever show_epg_load_progress says. Otherwise it shows only if that preference is
            // on and the dialog has not been turned off.
            if (prefProgressAlwaysShow && showProgressDialog
                    || !prefEpgLoaded) {
                progressDialog.show();
            }
            waypointService.applyBumperSetting(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelled = true;
                    lastCancelTime = System.currentTimeMillis();
                    waypointService.applyBumperSetting(false);
                }
            });
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
            cancelled = true;
            waypointService.applyBumperSetting(false);
        }
    }

    @Override
    public final void onProgressUpdate(Integer... values) {
        progressDialog.setProgress(values[0]);
    }


}
