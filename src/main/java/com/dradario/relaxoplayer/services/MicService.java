/*
 * Streams buffered audio to a WebSocket server and acts on the server's text replies. It tracks
 * mute state, computes how long a mute lasts, and broadcasts commands to the rest of the app.
 * onCreate starts two HandlerThreads, and innerFakeStartListening queues listenLoop on the audio
 * thread. listenLoop connects, sends the INIT, DOWORK and REQUESTALLACTIVECHANS messages, then
 * loops while recording: it asks once for channel approval, paces itself against the clock and
 * sends audioBuffer whenever bufferRefresh is raised. The socket listener from createWebSocket
 * handles the server's replies and schedules halfUnmuteTask and finalUnmuteTask on the mute
 * thread. Most state sits in public fields shared by the audio thread, the mute thread, socket
 * callbacks and binder clients.
 */
package com.dradario.relaxoplayer.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dradario.relaxoplayer.R;
import com.dradario.relaxoplayer.RelaxHelpers;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MicService extends Service {

    private static final String TAG = "MicService";

    /**
     * Set to 0 once by the static initializer below.
     */
    public static final int sentinel;

    static {
        sentinel = 0;
    }

    // State to handle talking to websockets in one thread
    public Handler audioHandler;
    public HandlerThread audioThread;

    // Handler thread for the mute/unmute timers
    public Handler muteHandler;
    public HandlerThread muteThread;

    /**
     * Replaced on reconnect and set to null by stopListening and onDestroy; read from the audio
     * thread, socket callbacks and stop().
     */
    public WebSocket socket;

    /**
     * Only copied into a local at the start of listenLoop.
     */
    public volatile int sampleRate = 8000;
    /**
     * When true, halfUnmuteTask schedules the final unmute after half of muteTimeout instead of
     * the full value.
     */
    public boolean halfMuteMode;
    public AudioManager audioManager;
    /**
     * Incremented on every loop pass and never reset here, so the check sampleCounter < 2 holds
     * only on the first pass.
     */
    public int sampleCounter = 0;
    /**
     * Last music-stream volume seen while unmuted (muteState 0), so it keeps the pre-mute level
     * for the target-volume math and for onUnbind's restore.
     */
    public int userVolume = 10;
    /**
     * 1 makes listenLoop send ESCAPED once and move to 2; lurker mode resets it to 0.
     */
    public int escapeState = 0;
    public long lastCheckTime;
    /**
     * Reloaded from pref_replace_soundscape each time listenLoop starts; gates the success sound.
     */
    public boolean replaceSoundscape;

    /**
     * Loop condition of listenLoop; set by innerFakeStartListening and cleared by stop() or after
     * too many failed reconnects.
     */
    public boolean recording = false;

    /**
     * True when ACCEPTED_OLD arrives while muteState > 0; finalUnmuteTask then skips its unmute so
     * the newer mute stands.
     */
    public boolean newMuteStarted = false;
    public boolean isLurker = false; // boolean used to switch on/off the lurker code in the found match handler...
    /**
     * Set by APPROVED and cleared by LURKER; together with isLurker it picks which ACCEPTED_OLD
     * branch runs.
     */
    public boolean isConnectedApprovedNew = false;

    /**
     * 0 unmuted, 1 muted, 2 one-shot (semi) mute; userVolume is refreshed only at 0.
     */
    public int muteState = 0;
    /**
     * Milliseconds, taken from the pref_mute_time value in seconds.
     */
    public int muteTimeout;
    /**
     * The value "none" suppresses CHANSET requests and manual escapes.
     */
    public String currentChannel = "none";
    public String lastChannel = "";
    public String channelStatus = "verynone";
    /**
     * Sent as the binary frame whenever a fresh buffer is flagged; listenLoop reads its last byte,
     * so it must never be empty (stop() swaps in a 1-byte array).
     */
    public byte[] audioBuffer = new byte[10];

    /**
     * Milliseconds added to the mute timeout; grows by muteExtension/4 per repeated match and is
     * clamped in onTextMessage.
     */
    public int smartElongate = 0;
    /**
     * Epoch seconds of the last ACCEPTED_OLD handled; drives auto-bootstrap and the recent-match
     * test.
     */
    public long lastMatchTime;
    public long lastMatchDelta;
    /**
     * Milliseconds, from pref_mute_ext in seconds.
     */
    public int muteExtension;
    public int unmuteStep = 3;
    public boolean adFoundEnabled = true;
    /**
     * Counts consecutive failed reopen attempts in listenLoop; reset only when it passes 5.
     */
    public int reconnectAttempts = 0;
    /**
     * 0 stopped, 1 start queued or shutting down, 2 listenLoop running; innerFakeStartListening
     * queues only from states other than 1 and 2.
     */
    public int listenState;
    /**
     * Raised outside this class when audioBuffer has new data; listenLoop polls and clears it.
     */
    public boolean bufferRefresh = false;
    /**
     * Cleared by the server's APPROVED reply; audio is sent only while it is false, and a
     * reconnect sets it back to true.
     */
    public boolean approvalPending = true;
    /**
     * Ensures CHANSET is sent at most once until a reconnect resets it.
     */
    public boolean approvalRequested = false;

    /**
     * Marks an ad the server assigned to this client; cleared only when the server reports no ad
     * for the same adGameId.
     */
    public boolean adInProgressForMe = false;
    public String adGameId = "";


    /**
     * Long-running body of the audio thread: it blocks in its while loop until recording is false,
     * so nothing else posted to audioHandler runs meanwhile. After the loop it closes the socket
     * and, unless stopListening already ran, stops listening itself.
     */
    public Runnable listenLoop = new Runnable() {
        @Override
        public final void run() {
            // State 2 stops innerFakeStartListening from queueing a second copy and lets the
            // shutdown block at the end run.
            listenState = 2;
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            logIfEnabled("INSIDE MICSERVICE AUDIOREADER CLOUD MIC", true);
            // connectWebSocket leaves socket null if the first connect fails, hence the second
            // null check that abandons the run.
            if (socket == null) {
                Log.i(TAG, "calling connect due to wss null at start ");
                connectWebSocket();
            }
            if (socket == null) {
                Log.i(TAG, "wss == null at start so returning");
                return;
            }
            Log.i(TAG, "open: " + socket.isOpen());
            if (socket.isOpen()) {
                Log.i(TAG, "state: " + socket.getState());
            }
            if (!socket.isOpen()) {
                try {
                    // One reopen attempt; failures are only printed, the old instance stays in
                    // socket, and the log below prints whatever the outcome.
                    socket = socket.recreate().connect();
                } catch (WebSocketException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Timber.d("FAILED TO CONNECT TO WEBSOCKET, SHUNTED ONCE");
            } else {
                Timber.d("CONNECTED TO WEBSOCKET");
            }

            // Handshake order is INIT, then DOWORK with credentials, then a request for active
            // channels, all sent before the loop starts.
            JSONObject initMessage = new JSONObject();
            try {
                initMessage.put("name", "android emulator");
                initMessage.put("COMMAND", "INIT");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            socket.sendText(initMessage.toString());

            JSONObject loginMessage = new JSONObject();
            try {
                loginMessage.put("COMMAND", "DOWORK");
                loginMessage.put("USER", "test");
                loginMessage.put("PASS", "PASSWORD_PLACEHOLDER");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            socket.sendText(loginMessage.toString());

            JSONObject channelsMessage = new JSONObject();
            try {
                channelsMessage.put("COMMAND", "REQUESTALLACTIVECHANS");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            socket.sendText(channelsMessage.toString());

            int currentSampleRate = sampleRate;
            // Preference values are seconds stored as strings; for example "66" becomes 66000 ms.
            // A non-numeric string throws NumberFormatException and ends the runnable.
            muteTimeout = (Integer.valueOf(settings.getString("pref_mute_time", "66")) * 1000);
            muteExtension = (Integer.valueOf(settings.getString("pref_mute_ext", "25")) * 1000);

            // Starting four seconds in the past makes thisTime begin near 4, which matches the
            // 4-second-per-loop schedule used by loopOffset.
            long startTime = (System.currentTimeMillis() / 1000) - 4;

            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            boolean autoBootstrapMode = settings.getBoolean("pref_bootstrap", true);
            // These reads discard their results; only the values assigned to locals or fields take
            // effect.
            settings.getBoolean("pref_mute_semi", true);
            Integer.valueOf(settings.getString("pref_low_mute", "2")).intValue();
            int behindRt = Integer.valueOf(settings.getString("pref_behind_rt", "2"));
            // Seconds without a match before the bootstrap preferences are forced back on, default
            // 400.
            int autoBootstrapTimeActivation = Integer.valueOf(settings.getString("pref_auto_bootstrap1", "400"));
            int secondsBoundaryLength = Integer.valueOf(settings.getString("pref_prune_point", "5"));
            replaceSoundscape = settings.getBoolean("pref_replace_soundscape", false);
            settings.getBoolean("pref_screen_jam", false);
            Integer.valueOf(settings.getString("pref_new_pool", "100")).intValue();
            Integer.valueOf(settings.getString("pref_age_out", "3")).intValue();

            // Causes one reset of startTime after the first pass, once the extra first-loop sleep
            // has elapsed.
            boolean restart = true;
            boolean firstLoop = true;
            String lastRestName = "verynone";
            long prevCurrent = 0;
            int totalLoops = 1;

            // main loop
            while (recording) {
                if (totalLoops % 20 == 0) {
                    Timber.d("recording for " + currentChannel);
                }
                try {
                    Thread.sleep(650);
                    long thisTime = (System.currentTimeMillis() / 1000) - startTime;
                    // prune is 4000 minus the milliseconds since the previous pass, so positive
                    // means the pass came early. Example: previous pass 3800 ms ago gives 200. On
                    // the first pass prevCurrent is 0, so prune is hugely negative.
                    long prune = -((System.currentTimeMillis() - prevCurrent) - 4000);
                    prevCurrent = System.currentTimeMillis();

                    // ask the server once to set the current channel
                    if (currentChannel != null && !approvalRequested && currentChannel != "none") {
                        logIfEnabled("for approval - is curr: " + currentChannel + ", like last:" + lastRestName, true);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("COMMAND", "CHANSET");
                            jsonObject.put("CHAN_SET", currentChannel);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Set before the open check, so a closed socket skips the request until a
                        // reconnect clears the flag.
                        approvalRequested = true;
                        if (socket.isOpen() && approvalPending) {
                            Timber.e("asked for approval");
                            logIfEnabled("awaiting approval after telling server to set new chan: " + currentChannel, true);
                            socket.sendText(jsonObject.toString());
                        } else if (socket.isOpen() && !approvalPending) {
                            logIfEnabled("after approval, set last res name to: " + currentChannel, true);
                            lastRestName = currentChannel;
                        }
                    }

                    // nearBoundary means the pass landed within one second of the 4-second
                    // cadence. prune is then limited to 0..300 ms: 200 stays 200, while 500 or -50
                    // become 0.
                    boolean nearBoundary = prune < 1000 && prune > -1000;
                    if ((prune > 300 || prune < 0)) {
                        prune = 0;
                    }
                    // Expected seconds since startTime for this pass at 4 seconds per loop; for
                    // example totalLoops 5 gives 12.
                    long loopOffset = (totalLoops - 2) * 4;
                    if (firstLoop) {
                        firstLoop = false;
                        Thread.sleep(3000);
                        // Backdating by 200 seconds makes the first real match see a long gap
                        // since the last one.
                        lastMatchTime = System.currentTimeMillis() / 1000 - 200;
                    } else {
                        // Ahead of the clock or within behindRt seconds of it: sleep off the lead,
                        // then the extra delay plus prune. Example: loopOffset 12, thisTime 10,
                        // behindRt 2 gives 12 >= 8, a 2000 ms wait, then 500 + prune ms.
                        if (loopOffset >= thisTime - behindRt && prune >= 0) {
                            // wait until the loop has caught up with real time
                            long wait = (loopOffset - thisTime) * 1000;
                            if (wait > 0) {
                                Thread.sleep(wait);
                            }
                            Thread.sleep(Integer.valueOf(settings.getString("pref_extra_delay", "500")) + prune);
                        } else if (loopOffset < thisTime - secondsBoundaryLength && !nearBoundary) {
                            // fell too far behind, start counting again
                            startTime = System.currentTimeMillis() / 1000;
                            totalLoops = 1;
                        }
                        // autoBootstrapMode is the value read at loop start, so while it was false
                        // these preferences are rewritten on every pass once the gap exceeds the
                        // threshold.
                        if ((System.currentTimeMillis() / 1000) - lastMatchTime > autoBootstrapTimeActivation && !autoBootstrapMode) {
                            settings.edit().putBoolean("pref_bootstrap", true).commit();
                            settings.edit().putBoolean("pref_mute_semi", true).commit();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (restart) {
                    startTime = System.currentTimeMillis() / 1000;
                    restart = false;
                }

                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // audiobytes is only a length marker for the wait below; the data sent is
                // audioBuffer itself.
                byte[] audiobytes = new byte[0];
                boolean freshBuffer = false;
                int waits = 0;
                // wait for a buffer refresh, at most 200 times
                while (audiobytes.length == 0 && waits < 200 && recording) {
                    if (bufferRefresh) {
                        audiobytes = new byte[audioBuffer.length];
                        bufferRefresh = false;
                        freshBuffer = true;
                        waits = 0;
                        continue;
                    }
                    try {
                        Thread.sleep(900);
                        waits++;
                    } catch (InterruptedException e) {
                        // keep waiting
                    }
                }
                // Depends on audioBuffer holding at least one byte.
                byte lastByte = audioBuffer[audioBuffer.length - 1];

                sampleCounter++;
                // True only on the very first pass of the service's lifetime, since sampleCounter
                // starts at 0 and is never reset.
                if (escapeState == 1 && sampleCounter < 2) {
                    try {
                        socket.sendText(new JSONObject().put("COMMAND", "ESCAPED").toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    escapeState = 2;
                }

                // Tracks the user's volume only while unmuted, so a mute does not overwrite the
                // level to restore.
                if (muteState == 0) {
                    userVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }
                int streamMusic = AudioManager.STREAM_MUSIC;
                audioManager.getStreamVolume(streamMusic);
                // Lurker mode means the music stream is at volume 0 or no new buffer arrived
                // within the wait window.
                boolean lurkerMode = audioManager.getStreamVolume(streamMusic) == 0 || waits > 0;

                if (lurkerMode) {
                    escapeState = 0;
                }

                // Audio goes out only for a fresh buffer after the server has approved the
                // channel.
                if (freshBuffer && !approvalPending) {
                    if (socket.isOpen()) {
                        socket.sendBinary(audioBuffer);
                    }
                }
                totalLoops += 1;

                // Waits 15 s before each reopen. The sixth consecutive failure clears recording
                // and ends the loop. Either way the pacing schedule restarts.
                if (!socket.isOpen() && recording) {
                    Timber.d("websocket conn wasn't open so closing/reopening");
                    try {
                        Thread.sleep(15000);
                        if (++reconnectAttempts > 5) {
                            reconnectAttempts = 0;
                            recording = false;
                            Timber.e("giving up autoreconnect");
                        } else {
                            // After a successful reopen, approval state is reset so the next pass
                            // sends CHANSET again on the new connection.
                            WebSocket newSocket = socket.recreate();
                            newSocket.connect();
                            socket = newSocket;
                            approvalRequested = false;
                            approvalPending = true;
                        }
                        totalLoops = 1;
                        startTime = System.currentTimeMillis() / 1000;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (WebSocketException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    lastRestName = "verynone";
                }
            }
            // Opcode 8 is the WebSocket close frame, sent before disconnecting.
            WebSocketFrame closeFrame = new WebSocketFrame();
            closeFrame.setFin(true);
            closeFrame.setOpcode(8);
            WebSocket current = socket;
            if (current != null) {
                current.sendFrame(closeFrame);
                current.disconnect();
            }
            // Reached with state 2 when the loop ended on its own (for example after giving up
            // reconnects). stopListening sets 0 first, so this block is skipped when shutdown came
            // from there.
            if (listenState != 0 && listenState != 1) {
                listenState = 1;
                audioHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                stopListening();
                stopForeground(true);
            }
        }
    };


    /**
     * Plays a raw clip on the notification stream, unmuting that stream first if needed. It then
     * sleeps for the clip length plus 100 ms before releasing the player; an interrupt releases
     * the player early. The field is reassigned to wrapper threads in onTextMessage, so
     * interrupt() reaches whichever thread is currently playing.
     */
    public Thread playSuccessMessage = new Thread() {
        @Override
        public void run() {
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.mozartshort);
            MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                if (audioManager.isStreamMute(AudioManager.STREAM_NOTIFICATION)) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                }
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    afd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                Log.e(TAG, "mediaplayer isplaying: " + player.isPlaying());
                // getDuration is in milliseconds; the sleep keeps this thread alive until playback
                // ends, so release does not cut the clip off.
                Thread.sleep(player.getDuration() + 100);
                player.release();
            } catch (InterruptedException e) {
                player.release();
            }

        }
    };

    /**
     * Keeps the first Thread object as a plain Runnable so its run body can be replayed in a new
     * Thread each time; a Thread can be started only once.
     */
    private final Runnable successSound = playSuccessMessage;


    // Timers for the mute/unmute cycle
    public final Runnable finalUnmuteTask = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "inside mySecondUnmuteThread");

            boolean verWait = false;
            try {
                Thread.sleep(150);
                Log.i(TAG, "wait for syncing in final unmute thread to avoid being detected as manual");
                if (newMuteStarted == true) {
                    Log.i(TAG, "<<<breaking out of final unmute>>> because new mute started");
                    verWait = true;
                    finalize();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            if (!verWait) {
                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Seconds string to ms; the default "6" gives 6000 ms before escapeWindowTask
                // runs.
                int unmuteTimeout = Integer.valueOf(settings.getString("pref_delay_swap", "6")) * 1000;
                muteHandler.postDelayed(escapeWindowTask, unmuteTimeout);

                Log.i(TAG, "totally unmuted for you, either with help or adJammer did it normally");
                muteState = 0;
                if (replaceSoundscape) {
                    audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
                    playSuccessMessage.interrupt();
                }
                // Receivers get this through the "message" extra of the passMessage broadcast.
                sendBroadcastMessage(MicService.this, "SWITCHING TO PRIMARY");
            }
        }
    };

    /**
     * Starts the timed part of a mute. It cancels pending unmute timers, including other queued
     * copies of itself, so only one finalUnmuteTask is pending. It then schedules finalUnmuteTask
     * after smartElongate plus the full or half mute timeout.
     */
    public final Runnable halfUnmuteTask = new Runnable() {
        @Override
        public void run() {
            muteHandler.removeCallbacks(finalUnmuteTask);
            muteHandler.removeCallbacks(halfUnmuteTask);
            try {
                Thread.sleep(150);
                Log.i(TAG, "wait for syncing");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            muteState = 1;
            int backToVolume = (int) Math.ceil(userVolume - (userVolume / 4));
            int streamMusic = AudioManager.STREAM_MUSIC;
            audioManager.getStreamVolume(streamMusic);

            if (replaceSoundscape) {
                audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
            }
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Reread from preferences so a changed mute time takes effect on the next cycle.
            muteTimeout = (Integer.valueOf(settings.getString("pref_mute_time", "66")) * 1000);

            if (halfMuteMode) {
                // Example: muteTimeout 66000 and smartElongate 6250 give 6250 + 33000 = 39250 ms
                // in half mode, or 72250 ms otherwise.
                muteHandler.postDelayed(finalUnmuteTask, (smartElongate + (muteTimeout / 2)));
            } else {
                muteHandler.postDelayed(finalUnmuteTask, (smartElongate + muteTimeout));
            }

            Log.i(TAG, "half unmuted for you, either with help or adJammer did it normally, waiting for extend or soft-escape");
        }
    };

    /**
     * Marks the end of the escape window after the final unmute; it only logs.
     */
    public final Runnable escapeWindowTask = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "allowed manual escape opportunity even after trigger started.");
        }
    };

    /**
     * Shares the passMessage action with broadcastCommand; receivers tell them apart by the
     * "message" versus "command" extra.
     */
    public static void sendBroadcastMessage(MicService service, String message) {
        Intent intent = new Intent();
        intent.setAction("passMessage");
        intent.putExtra("message", message);
        service.sendBroadcast(intent);
    }

    public static void logIfEnabled(String message, boolean enabled) {
        if (enabled) {
            Timber.d(message);
        }
    }

    /**
     * On failure socket keeps its previous value (null on a first call). Only a WebSocketException
     * also broadcasts BADCONN.
     */
    public final void connectWebSocket() {
        try {
            socket = createWebSocket();
        } catch (IOException e) {
            Timber.e(e.getLocalizedMessage());
        } catch (WebSocketException e) {
            Timber.e(e.getLocalizedMessage());
            broadcastCommand("BADCONN", null);
        }
    }

    /**
     * Builds and connects the socket, blocking up to the 60-second timeout, and attaches the
     * listener that holds all server-reply handling. An empty host preference is replaced with the
     * default and saved. Port 8080 is appended unless the host already contains a colon.
     */
    public final WebSocket createWebSocket() throws IOException, WebSocketException {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.getBoolean("pref_network_db", false);
        String host = prefs.getString("pref_aj_host", "192.168.0.6");
        if (host.equals("")) {
            prefs.edit().putString("pref_aj_host", "192.168.0.6").apply();
            host = prefs.getString("pref_aj_host", "192.168.0.6");
        }
        WebSocketFactory factory = new WebSocketFactory();
        factory.setConnectionTimeout(60000);
        String url = "ws://user:pass@" + host + (host.contains(":") ? "" : ":8080") + "/name?jattr=3@2&a=4";
        WebSocket webSocket = factory.createSocket(url);
        webSocket.addListener(new WebSocketAdapter() {
            @Override
            public final void onTextMessage(WebSocket websocket, String message) {
                if (message.toString().equals("ACCEPTED")) {
                    Log.i(TAG, "CLOUD COMMANDED A MUTE! consider soft starting");
                    sendBroadcastMessage(MicService.this, "TENTATIVELY_ACCEPTED");
                }
                // Main mute trigger. It chooses between a leader path, which starts or extends a
                // mute, and a lurker path, which extends one and schedules the half-unmute timer.
                if (message.equals("ACCEPTED_OLD")) {
                    boolean oneShotMode = prefs.getBoolean("pref_mute_semi", false);
                    int lowMute = Integer.valueOf(prefs.getString("pref_low_mute", "3"));
                    int muteTime = Integer.valueOf(prefs.getString("pref_mute_time", "66")) * 1000;
                    boolean networkDb = prefs.getBoolean("pref_network_db", false);
                    Log.i(TAG, "CLOUD COMMANDED A MUTE: " + muteTime + " secs, isLurker: " + isLurker
                            + ", isMuted: " + muteState);
                    // A trigger while already muted is treated as an extension rather than a new
                    // mute.
                    if (muteState > 0) {
                        newMuteStarted = true;
                    } else {
                        newMuteStarted = false;
                    }
                    // Entered when ad detection is on and this client is the approved leader or no
                    // mute is running. A lurker reaches the else-branch only during a running
                    // mute.
                    if (adFoundEnabled && (isConnectedApprovedNew || !newMuteStarted)) {
                        Log.i(TAG, "inside actual ad found feature");
                        muteState = 1;
                        int targetVolume;
                        // Semi mode divides instead of zeroing. Example: userVolume 10 and
                        // pref_low_mute 3 give floor(10 / 3) = 3. A pref_low_mute of 0 throws
                        // ArithmeticException.
                        if (!oneShotMode) {
                            targetVolume = 0;
                        } else {
                            targetVolume = (int) Math.floor(userVolume / lowMute);
                            muteState = 2;
                        }
                        // Announcements, sound and the sync pause happen only for a fresh mute,
                        // not for an extension.
                        if (!newMuteStarted) {
                            Log.e(TAG, "<<< VOL CHANGE - USER_SET: " + userVolume + ", ACTUAL_REAL: "
                                    + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + ", AUTO_CHANGE_TO: "
                                    + targetVolume + " >>>");
                            logIfEnabled("<<< VOL CHANGE - USER_SET: " + userVolume + ", ACTUAL_REAL: "
                                    + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + ", AUTO_CHANGE_TO: "
                                    + targetVolume + " >>>", networkDb);
                            sendBroadcastMessage(MicService.this, "AD FOUND");
                            if (replaceSoundscape) {
                                audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
                                // A new Thread each time, because the previous one may already
                                // have been started.
                                playSuccessMessage = new Thread(successSound);
                                playSuccessMessage.start();
                            }
                            try {
                                Thread.sleep(150);
                                Log.i(TAG, "wait for syncing, after server trigger (outside of main looping alg): 0");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Cancels any scheduled unmute; this leader path does not post
                        // halfUnmuteTask itself.
                        muteHandler.removeCallbacks(finalUnmuteTask);
                        muteHandler.removeCallbacks(halfUnmuteTask);
                        lastMatchDelta = System.currentTimeMillis() / 1000 - lastMatchTime;
                        if (newMuteStarted) {
                            long sinceLastMatch = System.currentTimeMillis() / 1000 - lastMatchTime;
                            Log.i(TAG, "last match time is (check for turn off autobootstrap mode): " + sinceLastMatch);
                            Log.i(TAG, "last match time is (check for turn off autobootstrap mode): " + sinceLastMatch);
                            // With the default muteExtension of 25000 ms, each repeated match adds
                            // 6250 ms.
                            smartElongate = muteExtension / 4 + smartElongate;
                            Log.i(TAG, "smartElongate extending: " + smartElongate);
                        } else if (oneShotMode) {
                            smartElongate = 0;
                        }
                        // keep the elongation between -muteTime/6 and twice the mute time
                        int maxElongate = muteTime * 2;
                        // Example with muteTime 66000 and muteExtension 25000: anything above
                        // 132000 becomes 132000. A value below -50000 or below -33000 becomes
                        // -11000 (66000 / 6, divided as ints before rounding).
                        if (smartElongate > maxElongate) {
                            smartElongate = maxElongate;
                        } else if (smartElongate < 0 - muteExtension * 2 || smartElongate < 0 - muteTime / 2) {
                            smartElongate = Math.round(0 - muteTime / 6);
                        }
                        // Stored as a string to match how the other numeric preferences are saved.
                        prefs.edit().putString("pref_smart_elongate", "" + smartElongate).commit();
                        Timber.d(RelaxHelpers.logAndBuild("smartElongate real: " + smartElongate, new Object[0],
                                "is last < 2x mutetimeout: ").append(maxElongate / 1000).toString());
                        // The magnitude feeds the log here and the recent-match test in the lurker
                        // path.
                        int posElongate = smartElongate;
                        if (posElongate < 0) {
                            posElongate = -posElongate;
                        }
                        Timber.d("posSmartElongate real: " + posElongate);
                        lastMatchTime = System.currentTimeMillis() / 1000;
                    } else if (isLurker && newMuteStarted) {
                        Log.i(TAG, "inside lurker cloud extend feature ");
                        muteHandler.removeCallbacks(finalUnmuteTask);
                        muteHandler.removeCallbacks(halfUnmuteTask);
                        broadcastCommand("EXTEND", null);
                        lastMatchDelta = System.currentTimeMillis() / 1000 - lastMatchTime;
                        if (newMuteStarted) {
                            Log.i(TAG, "last match time is (check for turn off autobootstrap mode): "
                                    + (System.currentTimeMillis() / 1000 - lastMatchTime));
                            smartElongate = muteExtension / 4 + smartElongate;
                            Log.i(TAG, "smartElongate extending: " + smartElongate);
                        } else if (oneShotMode) {
                            smartElongate = 0;
                        }
                        int maxElongate = muteTime * 2;
                        if (smartElongate > maxElongate) {
                            smartElongate = maxElongate;
                        } else if (smartElongate < 0 - muteExtension * 2 || smartElongate < 0 - muteTime / 2) {
                            smartElongate = Math.round(0 - muteTime / 6);
                        }
                        prefs.edit().putString("pref_smart_elongate", "" + smartElongate).commit();
                        Timber.d(RelaxHelpers.logAndBuild("smartElongate real: " + smartElongate, new Object[0],
                                "is last < 2x mutetimeout: ").append(maxElongate / 1000).toString());
                        int posElongate = smartElongate;
                        if (posElongate < 0) {
                            posElongate = -posElongate;
                        }
                        Timber.d("posSmartElongate real: " + posElongate);
                        // Compares seconds since the last match with a window in ms converted to
                        // seconds. Example with defaults and smartElongate 6250: (100000 + 6250 +
                        // 66000) / 1000 = 172 s, so a match within 172 s sets half mode.
                        if (lastMatchDelta < (muteExtension * 4 + (posElongate + muteTime)) / 1000) {
                            halfMuteMode = true;
                            muteHandler.post(halfUnmuteTask);
                            int halfMuteTime = muteTime / 2;
                            Log.e(TAG, "detected alg was recently in a timeout! halfing next mutetimeout, smart_elongate: "
                                    + smartElongate + ", half of muteTout: " + halfMuteTime + ", last: "
                                    + (System.currentTimeMillis() / 1000 - lastMatchTime));
                            logIfEnabled("detected alg was recently in a timeout! halfing next mutetimeout, smart_elongate: "
                                    + smartElongate + ", half of muteTout: " + halfMuteTime + ", last: "
                                    + (System.currentTimeMillis() / 1000 - lastMatchTime), networkDb);
                        } else {
                            halfMuteMode = false;
                            // Posted in both branches; only halfMuteMode differs between them.
                            muteHandler.post(halfUnmuteTask);
                            Log.e(TAG, "no recent match when asked for new mutetimeout");
                            logIfEnabled("no recent match when asked for new mutetimeout, smart_elongate: "
                                    + smartElongate, networkDb);
                        }
                        lastMatchTime = System.currentTimeMillis() / 1000;
                    }
                }
                // LURK is broadcast only on the transition into lurker mode, not on repeats.
                if (message.equals("LURKER")) {
                    Log.i(TAG, "server assigned user as lurker!");
                    if (!isLurker) {
                        broadcastCommand("LURK", null);
                    }
                    isLurker = true;
                    isConnectedApprovedNew = false;
                }
                // LEAD is broadcast only on the transition; clearing approvalPending enables
                // sending audio.
                if (message.equals("APPROVED")) {
                    if (!isConnectedApprovedNew) {
                        broadcastCommand("LEAD", null);
                    }
                    Log.i(TAG, "server approved this channel!");
                    isLurker = false;
                    isConnectedApprovedNew = true;
                    approvalPending = false;
                }
                if (message.equals("INSUFFICIENT")) {
                    Log.i(TAG, "server sent info msg that binary message was insufficient in finding a match!");
                }
                if (message.equals("ESCAPE")) {
                    Log.i(TAG, "server sent command msg to escape!");
                    broadcastCommand("ESCAPE", null);
                }
                if (message.equals("AUTHENTICATED")) {
                    broadcastCommand("AUTHENTICATED", null);
                }
                if (message.equals("BADLOGIN")) {
                    broadcastCommand("BADLOGIN", null);
                }
                Gson gson = new Gson();
                Map map = gson.fromJson(message, Map.class);
                Timber.i("MSG CONTENTS: " + map);
                if (map != null && !map.isEmpty()) {
                    String command = (String) map.get("COMMAND");
                    // recordset holds a JSON array encoded as a string, so it is parsed a second
                    // time into a list.
                    if (command != null && command.equals("GETSTRENGTHOFLIST")) {
                        Log.i(TAG, "server found some strengths.");
                        List list = gson.fromJson((String) map.get("recordset"), new TypeToken<List>() {
                        }.getType());
                        broadcastCommand(command, list);
                    }
                    // Gson maps JSON booleans to Boolean and numbers to Double in a raw Map, hence
                    // these casts; other types would throw ClassCastException.
                    Boolean isAd = (Boolean) map.get("isAdInProgress");
                    Boolean isAdForMe = (Boolean) map.get("isAdInProgressForMe");
                    String gameId = (String) map.get("gameId");
                    Timber.d("new isAd" + isAd);
                    Timber.d("new isAdForMe" + isAdForMe);
                    // Objects.equals handles a missing gameId; a null id never matches the empty
                    // adGameId.
                    boolean fromOriginalChannel = Objects.equals(adGameId, gameId);
                    Timber.d(RelaxHelpers.concatBoolean("new isFromOriginalTriggerChan", fromOriginalChannel));
                    // An ad ends only when the server says none is running and the report is for
                    // the same game that started it.
                    if (Boolean.FALSE.equals(isAd)) {
                        if (adInProgressForMe && fromOriginalChannel) {
                            adInProgressForMe = false;
                            adGameId = "";
                            Log.i(TAG, "client determined cloud ad over! but cannot see transitions manager so might cause ultrahard finish");
                            broadcastCommand("ESCAPE", null);
                        }
                    }
                    if (Boolean.TRUE.equals(isAd) && Boolean.TRUE.equals(isAdForMe)) {
                        Log.i(TAG, "server telling us to go down on room " + gameId);
                        adInProgressForMe = true;
                        adGameId = gameId;
                        Double myTime = (Double) map.get("myTime");
                        Double leaderTime = (Double) map.get("leaderTime");
                        Double adStarts = (Double) map.get("adStarts");
                        Double adEnds = (Double) map.get("adEnds");
                        Double whence = 0.0;
                        Double timeout;
                        // Example: myTime 100, adStarts 110, adEnds 140 give timeout 30 and whence
                        // 10. With myTime 120, timeout is 20 and whence 0. Units are whatever the
                        // server sends; a missing field throws NullPointerException on unboxing.
                        if (myTime > adStarts) {
                            timeout = adEnds - myTime;
                        } else {
                            timeout = adEnds - adStarts;
                            whence = adStarts - myTime;
                        }
                        String which = adGameId;
                        Timber.d("passCommandAndIntToActivity");
                        // Built by hand because broadcastCommand has no room for the timing
                        // extras.
                        Intent intent = new Intent();
                        intent.setAction("passMessage");
                        intent.putExtra("command", "CLOUD_ACCEPTED");
                        intent.putExtra("timeout", timeout);
                        intent.putExtra("whence", whence);
                        intent.putExtra("which", which);
                        sendBroadcast(intent);
                    }
                }
                Log.i(TAG, "received over!");
            }

            @Override
            public final void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                Log.i(TAG, "onDisconnected! ");
                if (closedByServer) {
                    stop();
                    stopListening();
                }
            }

            @Override
            public final void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception {
                Log.i(TAG, "onMessageError! ");
            }

            public final void o() throws Exception {
                throw null;
            }

            @Override
            public final void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
                Log.i(TAG, "onContinuationFrame! ");
            }

            @Override
            public final void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
                Log.i(TAG, "onStateChanged! " + newState.toString());
            }

            @Override
            public final void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
                Log.i(TAG, "onFrameError! ");
            }

            @Override
            public final void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
                Log.i(TAG, "onSendError! ");
            }

            public final void f() throws Exception {
            }

            public final void x() throws Exception {
            }
        });
        // connect blocks and throws on failure, which createWebSocket passes to its caller.
        webSocket.flush();
        webSocket.connect();
        return webSocket;
    }

    /**
     * Starts recording and queues listenLoop on the audio thread unless a start is already queued
     * or running. listenState becomes 1 at once, so repeated calls before the loop runs do not
     * queue it twice.
     */
    public final void innerFakeStartListening() {
        if (!recording) {
            Log.w(getClass().getName(), "Got to play()!");
            recording = true;
        }
        Log.d(TAG, "inside innerFakeStartListening with state: " + listenState);
        if (listenState != 1 && listenState != 2) {
            listenState = 1;
            Log.d(TAG, "FAKE Queueing: START LISTENING");
            // The notification is built here only on API 26 and above, where a channel id is
            // required.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                new Notification.Builder(this, "112").setContentTitle("adjammer active")
                        .setContentText("stream audio fingerprinting")
                        .setSmallIcon(R.drawable.media3_notification_small_icon).build();
            }
            audioHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "FAKE Executing: START LISTENING");
                    Log.d(TAG, "FAKE Audio: INITIALIZING AUDIO_RECORD");
                    Log.d(TAG, "FAKE Audio: STARTING AudioRecord");
                    // Removing first ensures only one pending listenLoop, then it starts after 100
                    // ms.
                    audioHandler.removeCallbacks(listenLoop);
                    audioHandler.postDelayed(listenLoop, 100);
                }
            });
        }
    }

    /**
     * Sets listenState to 0 at once but disconnects on the audio thread. The posted work runs only
     * after any running listenLoop returns, so stop() or a cleared recording flag is needed to end
     * the loop.
     */
    public final void stopListening() {
        Log.d(TAG, "State? " + listenState);
        listenState = 0;
        Log.d(TAG, "Queueing: STOP LISTENING");
        channelStatus = "none";
        audioHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Executing: STOP LISTENING");
                audioHandler.removeCallbacks(listenLoop);
                // Also clears any messages posted with listenLoop as their token.
                audioHandler.removeCallbacksAndMessages(listenLoop);
                if (socket != null) {
                    Log.d(TAG, "Websocket: Disconnect");
                    socket.disconnect();
                    Log.d(TAG, "Websocket: state: " + socket.getState());
                    socket = null;
                } else {
                    Log.d(TAG, "Websocket: Already Closed");
                }
            }
        });
    }

    /**
     * Asks the server to escape the current channel; it is sent only when a channel is set and the
     * socket is open, otherwise it is just logged.
     */
    public final void sendManualEscape() {
        String channel = currentChannel;
        if (channel != null && channel != "none") {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("COMMAND", "ESCAPE");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            WebSocket current = socket;
            if (current != null && current.isOpen()) {
                Timber.d("sending server manual escape for chan " + currentChannel);
                current.sendText(jsonObject.toString());
            } else {
                Timber.d("failed sending server manual escape for chan " + currentChannel);
            }
        }
    }

    /**
     * The list is cast to ArrayList, so callers must pass an ArrayList or null.
     */
    public final void broadcastCommand(String command, List<String> list) {
        Intent intent = new Intent();
        intent.setAction("passMessage");
        intent.putExtra("command", command);
        intent.putStringArrayListExtra("full_list", (ArrayList<String>) list);
        sendBroadcast(intent);
    }

    /**
     * Does nothing unless recording. It clears recording so listenLoop exits after its current
     * sleep or poll. It swaps in a 1-byte buffer so the loop's last-byte read stays valid, then
     * sends a close frame and disconnects. socket itself is left set.
     */
    public final void stop() {
        if (recording) {
            Log.w(getClass().getName(), "Got to stop()!");
            playSuccessMessage.interrupt();
            recording = false;
            audioBuffer = new byte[1];
            WebSocket current = socket;
            if (current != null) {
                WebSocketFrame closeFrame = new WebSocketFrame();
                closeFrame.setFin(true);
                closeFrame.setOpcode(8);
                current.sendFrame(closeFrame);
                current.disconnect();
                Timber.d("got to stop closing ws");
            }
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        Timber.d("jlifecycle onBind called ");
        return new BackgroundRecorderBinder();
    }

    @Override
    public final void onCreate() {
        Timber.d("jlifecycle onCreate called ");
        (audioThread = new HandlerThread("audioThread", 1)).start();
        audioHandler = new Handler(audioThread.getLooper());
        (muteThread = new HandlerThread("muteThread", 1)).start();
        muteHandler = new Handler(muteThread.getLooper());
        muteState = 0;
        approvalPending = true;
        approvalRequested = false;
        Timber.d(RelaxHelpers.logAndBuild("isLeader: " + isConnectedApprovedNew, new Object[0], "isLurker: ").append(isLurker).toString());
        isConnectedApprovedNew = false;
        isLurker = false;
    }

    @Override
    public final void onDestroy() {
        Timber.d("jlifecycle onDestroy called ");
        channelStatus = "verynone";
        stop();
        stopListening();
        socket = null;
        audioThread.quitSafely();
        muteThread.quitSafely();
        stopSelf();
    }

    @Override
    public final void onRebind(Intent intent) {
        Timber.d("Rebound this service");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Log.w(TAG, "start command recieved, startId: " + startId + ", flags: " + flags);
        // Keeps the default Service start behaviour; the work starts through
        // innerFakeStartListening.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        Timber.d("unbound this service");
        if (muteState >= 0) {
            Log.e(TAG, "ENDING SO SOFT ESCAPE");
            muteHandler.removeCallbacks(halfUnmuteTask);
            muteHandler.removeCallbacks(finalUnmuteTask);
            if (audioManager != null) {
                Log.d(TAG, "was returning volume to currentVolume, bad for broken player, currentVolume " + this.userVolume);
                int volume = this.userVolume;
                if (volume > 1) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 4);
                }
            }
        }
        return true;
    }

    /**
     * Local binder giving bound clients direct access to this service's public fields and methods.
     */
    public class BackgroundRecorderBinder extends Binder {
        public MicService getService() {
            return MicService.this;
        }
    }
}
