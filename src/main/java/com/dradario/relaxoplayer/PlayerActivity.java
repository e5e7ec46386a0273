package com.dradario.relaxoplayer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerView;
import androidx.room.Room;

import com.dradario.relaxoplayer.actors.LogoDiscoveryHunterService;
import com.dradario.relaxoplayer.actors.SetLogoInfractions;
import com.dradario.relaxoplayer.actors.WaypointManagerService;
import com.dradario.relaxoplayer.utils.ScreenPixels;
import com.dradario.relaxoplayer.classes.Auxiliary;
import com.dradario.relaxoplayer.customexo.CustomRenderersFactory;
import com.dradario.relaxoplayer.skiptv.manager.PlaylistListManagerImpl;
import com.dradario.relaxoplayer.customexo.DummyEPlayerView;
import com.dradario.relaxoplayer.services.FakeService;
import com.dradario.relaxoplayer.services.MicService;
import com.dradario.relaxoplayer.logoroomdb.MyLogoDatabase;
import com.dradario.relaxoplayer.utils.RoomAsyncHelper;
import com.daasuu.epf.EPlayerView;
import com.dradario.relaxoplayer.models.GentleReturnPlayingSound;
import com.dradario.relaxoplayer.player.Parser;
import com.google.android.material.snackbar.Snackbar;

import actor.proto.ActorKt;
import actor.proto.Protos;
import be.hogent.tarsos.dsp.AudioFormat;
import be.hogent.tarsos.dsp.onsets.PercussionOnsetDetector;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The launcher activity: two ExoPlayer players play the channels in slots A, B and C
 * (channelUris); its buttons, keys and the engine's listeners move playback between them.
 * Callers read its state through the public statics and fields below.
 */
@UnstableApi
public class PlayerActivity extends Hilt_PlayerActivity implements Parser.ParsingFinishedListener {
    // ----- shared state, read and written by the listeners, runnables and actors -----
    public static PlayerActivity instance;
    public static CustomPlayerView playerView;
    public static ExoPlayer mainPlayer;
    public static ExoPlayer secondPlayer;
    public static ExoPlayer firstPlayer;
    public static Player player;
    public static LoudnessEnhancer loudnessEnhancer;
    public static Snackbar currentSnackbar;
    public static StyledMovementButtonMenu movementMenu;

    // Engine actors; each stays null until its actor is spawned.
    public static Protos.PID actorPid, primaryActorPid, secondaryActorPid, auxiliaryActorPid, timerPid,
            volumeManagerPid, multiViewPid;

    /** Slots A, B and C: the primary channel and the two channels that the switch button visits. */
    public static Uri[] channelUris = new Uri[3];
    public static CharSequence[] channelLabels = new CharSequence[]{"A", "B", "C"};
    public static String currResourceName;
    public static String currentChannelName;
    public static String lastSentTag = "";

    public static int activePlayerIndex;
    public static int activeChannelIndex;
    public static int channelIndex;
    public static int currentMediaIndex;
    public static int selectedIndex;
    public static int desiredDecoderPriority = -1;
    public static int manualTimeoutDynamic = -30;
    public static int timerCycle;
    public static int viewMode;

    public static long lastBackPressTime;
    public static long lastBeatTime;
    public static long lastKeyTime;
    public static long lastOnsetTime;
    public static long lastPositionTime;
    public static long lastStopTime = -1L;
    public static long lastSwapTime = -1L;
    public static long lastVolumePressTime;
    public static long lastVolumeTime;
    public static long nextSwapTime = -1L;
    public static long timeStopAt = -1L;
    public static long alternateLogoTimeMillis;

    public static boolean activityCreated;
    public static boolean adEverOver;
    public static boolean adOverlayVisible;
    public static boolean advertActive;
    public static boolean advertCloud;
    public static boolean advertNotOver;
    public static boolean alternateLogoActive;
    public static boolean autoPlayEnabled = true;
    public static boolean bufferingFlag;
    public static boolean channelAvailable;
    public static boolean channelSwitchPending;
    public static boolean confirmationGiven;
    public static boolean controlsAutoHide = true;
    public static boolean cruisingFrameRendered;
    public static boolean decoderFallbackPending;
    public static boolean decoderPriorityLocked;
    public static boolean endResetFlag;
    public static boolean fastStartAdDown;
    public static boolean forceSubtitleSearch;
    public static boolean gentleReturnEligibleB;
    public static boolean isBuffering;
    public static boolean isClapDetected;
    public static boolean isDecoderReady;
    public static boolean isDownloading;
    public static boolean isPipMode;
    public static boolean isPreparing;
    public static boolean isScreenLocked;
    public static boolean isSearching;
    public static boolean isTouchLocked;
    public static boolean jolting;
    public static boolean keepButtonEnabled;
    public static boolean keepScreenAliveWhenWaiting;
    public static boolean largeTextMode;
    public static boolean logoMatchActive;
    public static boolean logoMatchPending;
    public static boolean logoResurrected;
    /** Kept equal to playbackLocked: playback has left slot A for B or C. */
    public static boolean offPiste;
    public static boolean playbackLocked;
    public static boolean quickKillFallbackDone;
    public static boolean runtimeEnvironmentIsProd = true;
    public static boolean secondaryOptOut;
    public static boolean skipUiResetOnStop;
    public static boolean surfPending;
    public static boolean swapPending;
    public static boolean wasForceStopped;

    // ----- the activity's own views and helpers -----
    public Prefs prefs;
    public Prefs mPrefs;
    public Handler handler;
    public SettingsContentObserver settingsObserver;
    /** The logo database's background jobs (the long press that rebuilds a channel's logos). */
    public RoomAsyncHelper roomHelper;
    public MyLogoDatabase logoDatabase;
    public GentleReturnPlayingSound gentleReturnState = GentleReturnPlayingSound.INACTIVE;
    public MovementButtonListener movementButtonListener;
    public VolumeManagerListener volumeManagerListener;
    public TransitionManagerListener transitionManagerListener;
    public VisualMasterListener visualMasterListener;
    public HunterMasterListener hunterMasterListener;
    /** The engine: the logo hunter and the actors Auxiliary spawns at start. */
    public LogoDiscoveryHunterService logoHuntService;
    public Auxiliary auxiliary;
    public final ScreenPixels screenPixels = new ScreenPixels();
    public AccountButtonListener accountButtonListener;
    public ImageButton ambientButton, autoButton, repeatButton, timerButton, keepButton, kickButton,
            cloudButton, switchButton, expandButton, playlistButton, resizeButton, orientationButton,
            hwSwButton, deleteButton, upgradeButton, shuffleButton, fullscreenButton2, accountButton,
            playButton;
    public TextView subtitlesButton;
    public View actionButton;
    public View menuBackground, menuPanel, overlayView, overlayTopView, overlayBottomView,
            progressView, thumbnailView, controlsLayout, topBar, rootView;
    public ProgressBar progressBar;
    public TextView titleText, statusText, detailText, channelNameText, savedNameText, durationText,
            durationText2, adBlockedText, epg1Text, epgB1Text;
    public ImageView lastLogoGrab;
    public PlayerControlView controlView, playerControlView;
    public DefaultTrackSelector trackSelector;
    /** The GL filter views, made only when GL filters are on (prefs.useAltPlayer). */
    public EPlayerView altPlayer;
    public DummyEPlayerView glPlayerView;
    public MicService micService;
    public ServiceConnection micConnection;
    public BroadcastReceiver messageReceiver;

    public Runnable escapeRunnable = () -> fastSwitch(Boolean.TRUE);
    public Runnable clearVisualTask = () -> clearAllVisualFilters();
    public Runnable clearVisualQuickTask = () -> clearAllVisualFilters();
    /** The sleep timer's end: playback stops and the timer is off, as the timer button's cancel leaves it. */
    public Runnable stopCheckRunnable = () -> {
        stopPlayback();
        movementMenu.cancelTimer();
    };
    public Runnable helperRunnable = () -> ignoreFirstTrigger = false;

    /** Playback state the dialogs share: errorConfirmed once the user saw the playback error. */
    public final PlayerState playerState = new PlayerState();
    public boolean isAutoScrolling;
    public AudioRecord audioRecord;
    public byte[] audioBuffer;
    /** Clap detection (prefs.clapperToggle): the recorder's format and the detector its buffers go through. */
    public AudioFormat audioFormat;
    public PercussionOnsetDetector percussionDetector;
    public Object currentMedia;
    public Uri currentMediaUri;
    public String channelUrl;
    public int frameCount, sameHashStreak, lastCenterColor;
    /** Picture hashes (ImageHashGenerator) of the last grab and of each slot's first frame. */
    public String lastImageHash = "", lastFirstFramePrimaryImageHash, lastFirstFrameSecondaryImageHash,
            lastFirstFrameTertiaryImageHash;
    public long lastGrabPosition = -1L, lastActivityTime, lastDoubleBackTime;
    public int seekStepCount, cleanupCount;
    public float playbackSpeed = 1f;
    public boolean ignoreFirstTrigger, helperPending, advertEverEscaped, adMuted, autoStartChannel,
            settingsOpened, away, backPressedOffPiste;

    // ----- statics that callers use -----
    public static boolean getOffPiste() {
        return playbackLocked;
    }

    public static CustomPlayerView getPlayerView() {
        return playerView;
    }

    /** The player that holds slots A/B/C and is shown in playerView. */
    public static ExoPlayer getPrimePlayer() {
        return secondPlayer;
    }

    /** The player that waits with the other slots ready, to swap in without a restart. */
    public static ExoPlayer getCruisingPlayer() {
        return firstPlayer;
    }

    /** The slot letter of a channel index, -1 meaning the selected slot: "A", "B" or "C". */
    public static String getKeyLabel(int index) {
        int idx = Math.abs((index < 0 ? selectedIndex : index) % 3);
        return channelLabels[idx].toString();
    }

    public static String getChannelRealName() {
        return currentChannelName;
    }

    /** A file-safe name for recordings and timers of a channel: its last path segment. */
    public static String buildRecordingName(Uri uri) {
        if (uri == null) {
            return "";
        }
        String name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.toString();
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static void keepControllerVisible() {
        if (playerView != null) {
            playerView.setControllerShowTimeoutMs(-1);
            playerView.showController();
        }
    }

    public static void keepControllerVisibleWithDelay() {
        if (playerView != null && instance != null) {
            instance.handler.postDelayed(PlayerActivity::keepControllerVisible, 250L);
        }
    }

    /** A document picker intent (action: open a document or a tree) starting at the given place. */
    public static Intent createOpenDocumentIntent(Uri initialUri, String action) {
        Intent intent = new Intent(action);
        if (Build.VERSION.SDK_INT >= 26 && initialUri != null) {
            intent.putExtra(android.provider.DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        }
        return intent;
    }

    public static WindowInsets applyWindowInsets(PlayerActivity activity, View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= 30) {
            android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        }
        return insets;
    }

    // ----- lifecycle -----
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // a TV with a D-pad (the manifest's LEANBACK_LAUNCHER)
        keepScreenAliveWhenWaiting = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        setContentView(R.layout.activity_player);
        handler = new Handler(Looper.getMainLooper());
        prefs = mPrefs = new Prefs(this);
        bindViews();
        movementButtonListener = new MovementButtonListener(this);
        movementMenu.setMovementButtonListener(movementButtonListener);
        volumeManagerListener = new VolumeManagerListener(this);
        transitionManagerListener = new TransitionManagerListener(this);
        visualMasterListener = new VisualMasterListener(this);
        hunterMasterListener = new HunterMasterListener(this);
        accountButtonListener = new AccountButtonListener(this);
        settingsObserver = new SettingsContentObserver(this, handler);
        getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, settingsObserver);
        logoDatabase = Room.databaseBuilder(getApplicationContext(), MyLogoDatabase.class, "my_logos").build();
        roomHelper = new RoomAsyncHelper(logoDatabase);
        startEngine();
        trackSelector = new DefaultTrackSelector(this);
        createPlayers();
        // a later start plays the saved slots, as the playlist's first play does (setNextPlays)
        if (autoPlayEnabled && prefs.mediaUri != null) {
            initializePlayer();
        }
        PlaylistListManagerImpl playlistManager = new PlaylistListManagerImpl(this);
        playlistManager.activity = this;
        movementMenu.playlistListManager = playlistManager;
        movementMenu.waypointService = playlistManager.waypointManager =
                new WaypointManagerService(movementButtonListener, playlistManager);
        playlistManager.fetchPlaylistAndGuide(prefs.lastPlaylist, prefs.lastGuide);
        messageReceiver = new MessageReceiver(this);
        IntentFilter filter = new IntentFilter("passMessage");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, filter);
        }
        // the cloud advert detector hears the siphoned sound of the prime player
        if (prefs.audioSiphonToggle) {
            bindService(new Intent(this, MicService.class), micConnection = new MicConnection(), Context.BIND_AUTO_CREATE);
        }
        if (prefs.clapperToggle) {
            startClapDetection();
        }
        activityCreated = true;
    }

    @Override
    public void onDestroy() {
        if (settingsObserver != null) {
            getContentResolver().unregisterContentObserver(settingsObserver);
        }
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        if (micConnection != null) {
            unbindService(micConnection);
            micConnection = null;
            micService = null;
        }
        isAutoScrolling = false;
        releasePlayer(true);
        activityCreated = false;
        for (Protos.PID pid : new Protos.PID[]{actorPid, primaryActorPid, secondaryActorPid}) {
            if (pid != null) {
                ActorKt.stop(pid);
            }
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Off piste a back press stays in the player; the second one returns to slot A, a double back
     * press that VisualMasterRunnable 8 reads as a keep.
     */
    @Override
    public void onBackPressed() {
        if (!playbackLocked) {
            super.onBackPressed();
        } else if (backPressedOffPiste) {
            lastDoubleBackTime = System.currentTimeMillis();
            clientReturn();
        } else {
            backPressedOffPiste = true;
        }
    }

    /** The volume keys go to the volume manager too (its patterns: DOWN, DOWN, UP mutes an advert). */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        com.dradario.relaxoplayer.models.VolumePress press = keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP
                ? com.dradario.relaxoplayer.models.VolumePress.UP : keyCode == android.view.KeyEvent.KEYCODE_VOLUME_DOWN
                ? com.dradario.relaxoplayer.models.VolumePress.DOWN : keyCode == android.view.KeyEvent.KEYCODE_VOLUME_MUTE
                ? com.dradario.relaxoplayer.models.VolumePress.MUTE : null;
        if (press != null && secondaryActorPid != null) {
            actor.proto.java.Actors.send(secondaryActorPid, new com.dradario.relaxoplayer.actors.UpdateVol(press));
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Spawns the engine's actors: the visual master (frames, logo), the transition and volume managers. */
    private void startEngine() {
        logoHuntService = new LogoDiscoveryHunterService(new androidx.lifecycle.ViewModelProvider(this).get(MainViewModel.class), hunterMasterListener);
        logoHuntService.setLogoDao(logoDatabase.getMyLogoDao());
        auxiliary = new Auxiliary(transitionManagerListener, volumeManagerListener, visualMasterListener, logoHuntService);
        // the visual master also takes the corner a user picks (multiViewPid)
        actorPid = timerPid = multiViewPid = auxiliary.getVisualPid();
        primaryActorPid = auxiliary.getTransitionPid();
        secondaryActorPid = volumeManagerPid = auxiliary.getVolumePid();
        actor.proto.java.Actors.send(timerPid, new SetLogoInfractions(prefs.logoInfractions));
    }

    /** Grabs the playing video's picture for the engine; ScreenshotProcessor sends it on. */
    public void grabFrame() {
        View surface = playerView == null ? null : playerView.getVideoSurfaceView();
        if (surface == null) {
            return;
        }
        // before the video's format is known its bitrate counts as unknown
        Format format = secondPlayer != null && secondPlayer.getVideoFormat() != null
                ? secondPlayer.getVideoFormat() : new Format.Builder().build();
        screenPixels.captureView(surface, new ScreenshotProcessor(this, System.currentTimeMillis(), format, surface));
    }

    private void bindViews() {
        rootView = findViewById(R.id.rootView);
        playerView = findViewById(R.id.playerView);
        controlView = playerControlView = playerView.findViewById(androidx.media3.ui.R.id.exo_controller);
        movementMenu = findViewById(R.id.movementMenu);
        movementMenu.setControllerView(playerControlView);
        topBar = findViewById(R.id.topBar);
        controlsLayout = findViewById(R.id.controlsLayout);
        menuBackground = findViewById(R.id.menuBackground);
        menuPanel = findViewById(R.id.menuPanel);
        overlayView = findViewById(R.id.overlayView);
        overlayTopView = findViewById(R.id.overlayTopView);
        overlayBottomView = findViewById(R.id.overlayBottomView);
        progressView = findViewById(R.id.progressView);
        progressBar = findViewById(R.id.progressBar);
        thumbnailView = findViewById(R.id.thumbnailView);
        lastLogoGrab = findViewById(R.id.lastLogoGrab);
        titleText = findViewById(R.id.titleText);
        statusText = findViewById(R.id.statusText);
        detailText = findViewById(R.id.detailText);
        channelNameText = findViewById(R.id.channelNameText);
        savedNameText = findViewById(R.id.savedNameText);
        durationText = findViewById(R.id.durationText);
        durationText2 = findViewById(R.id.durationText2);
        adBlockedText = findViewById(R.id.adBlockedText);
        epg1Text = findViewById(R.id.epg1Text);
        epgB1Text = findViewById(R.id.epgB1Text);
        subtitlesButton = findViewById(R.id.subtitlesButton);
        actionButton = findViewById(R.id.actionButton);
        ambientButton = findViewById(R.id.ambientButton);
        autoButton = findViewById(R.id.autoButton);
        repeatButton = findViewById(R.id.repeatButton);
        timerButton = findViewById(R.id.timerButton);
        keepButton = findViewById(R.id.keepButton);
        kickButton = findViewById(R.id.kickButton);
        cloudButton = findViewById(R.id.cloudButton);
        switchButton = findViewById(R.id.switchButton);
        expandButton = findViewById(R.id.expandButton);
        playlistButton = findViewById(R.id.playlistButton);
        resizeButton = findViewById(R.id.resizeButton);
        orientationButton = findViewById(R.id.orientationButton);
        hwSwButton = findViewById(R.id.hwSwButton);
        deleteButton = findViewById(R.id.deleteButton);
        upgradeButton = findViewById(R.id.upgradeButton);
        shuffleButton = findViewById(R.id.shuffleButton);
        fullscreenButton2 = findViewById(R.id.fullscreenButton2);
        accountButton = findViewById(R.id.accountButton);
        playButton = findViewById(R.id.playButton);
        rootView.setOnApplyWindowInsetsListener(new PlayerInsetsListener(this));
        movementMenu.channelsButton.setOnClickListener(new PlayerClickListener(0));
        playerView.setOnLongClickListener(new PlayerLongClickListener());
        keepButton.setOnFocusChangeListener(new PlayerFocusChangeListener(this, 0));
        // the buttons' actions, by the codes PlayerClickListener2 and PlayerLongClickListener2 switch on
        cloudButton.setOnClickListener(new PlayerClickListener2(this, 5));
        timerButton.setOnClickListener(new PlayerClickListener2(this, 1));
        keepButton.setOnClickListener(new PlayerClickListener2(this, 2));
        kickButton.setOnClickListener(new PlayerClickListener2(this, 4));
        switchButton.setOnClickListener(new PlayerClickListener2(this, 6));
        actionButton.setOnClickListener(new PlayerClickListener2(this, 7));
        actionButton.setOnLongClickListener(new PlayerLongClickListener2(this, 8));
        resizeButton.setOnClickListener(new PlayerClickListener2(this, 8));
        resizeButton.setOnLongClickListener(new PlayerLongClickListener2(this, 2));
        orientationButton.setOnClickListener(new PlayerClickListener2(this, 9));
        upgradeButton.setOnClickListener(new PlayerClickListener2(this, 10));
        accountButton.setOnClickListener(new PlayerClickListener2(this, 3));
        subtitlesButton.setOnClickListener(new PlayerClickListener2(this, 11));
        subtitlesButton.setOnLongClickListener(new PlayerLongClickListener2(this, 9));
        playlistButton.setOnClickListener(new PlayerClickListener2(this, 12));
        deleteButton.setOnClickListener(new PlayerClickListener2(this, 13));
        deleteButton.setOnLongClickListener(new PlayerLongClickListener2(this, 1));
        playButton.setOnClickListener(new PlayerClickListener2(this, 15));
        playButton.setOnLongClickListener(new PlayerLongClickListener2(this, 5));
        hwSwButton.setOnClickListener(new PlayerClickListener2(this, 16));
        hwSwButton.setOnLongClickListener(new PlayerLongClickListener2(this, 6));
        menuBackground.setOnClickListener(new PlayerClickListener2(this, 17));
        expandButton.setOnClickListener(new PlayerClickListener2(this, 18));
        // the keep, which VisualMasterRunnable 8 clicks here for "Desire For Keep"
        shuffleButton.setOnClickListener(new PlayerClickListener2(this, 2));
        shuffleButton.setOnLongClickListener(new PlayerLongClickListener2(this, 0));
        fullscreenButton2.setOnLongClickListener(new PlayerLongClickListener2(this, 10));
        ambientButton.setOnClickListener(v -> handler.post(new FallbackDialogTask(this)));
        movementMenu.setOnFocusChangeListener(new PlayerFocusChangeListener(this, 2));
    }

    /** Slot players: secondPlayer holds A/B/C and is shown; firstPlayer is the cruising player. */
    private void createPlayers() {
        secondPlayer = new ExoPlayer.Builder(this, new CustomRenderersFactory(this, 2, prefs.audioSiphonToggle))
                .setTrackSelector(trackSelector).build();
        firstPlayer = new ExoPlayer.Builder(this, new CustomRenderersFactory(this, 1, false)).build();
        secondPlayer.addListener(new FirstFrameListener(this));
        mainPlayer = secondPlayer;
        player = secondPlayer;
        if (prefs.useAltPlayer && glPlayerView == null) {
            altPlayer = glPlayerView = new DummyEPlayerView(this);
        }
        if (playerView != null) {
            playerView.setPlayer(secondPlayer);
        }
    }

    /** Decoded sound siphoned from a player (CustomRenderersFactory), kept for the advert check. */
    public byte[] siphonedAudio;

    @Override
    public void onParsingFinished(int playerNum, byte[] pcm) {
        siphonedAudio = pcm;
        MicService service = micService;
        if (service != null) {
            service.audioBuffer = pcm;
            service.bufferRefresh = true;
        }
    }

    /** Records 16-bit mono sound; AudioRecorderTask hands each buffer to the percussion detector. */
    void startClapDetection() {
        int sampleRate = 22050;
        audioFormat = new AudioFormat(sampleRate, 16, 1, true, false);
        audioBuffer = new byte[4096];
        percussionDetector = new PercussionOnsetDetector(sampleRate, audioBuffer.length / audioFormat.b, (time, salience) -> onClap(), 20, 8);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, android.media.AudioFormat.CHANNEL_IN_MONO,
                android.media.AudioFormat.ENCODING_PCM_16BIT, audioBuffer.length);
        audioRecord.startRecording();
        isAutoScrolling = true;
        new Thread(new AudioRecorderTask(this), "AudioRecorderTask").start();
    }

    /** A clap (prefs.isAutoPlayPauseEnabled) plays or pauses the prime player; another within a second is ignored. */
    void onClap() {
        if (isClapDetected) {
            return;
        }
        isClapDetected = true;
        lastOnsetTime = System.currentTimeMillis();
        handler.post(() -> {
            ExoPlayer prime = getPrimePlayer();
            if (prime != null) {
                prime.setPlayWhenReady(!prime.getPlayWhenReady());
            }
        });
        handler.postDelayed(new PlayerStateRunnable(5), 1000L);
    }

    // ----- playback -----
    /** The slot URIs in order A, B, C, skipping empty slots. */
    private List<MediaItem> slotItems(int from) {
        List<MediaItem> items = new ArrayList<>();
        for (int i = from; i < channelUris.length; i++) {
            if (channelUris[i] != null) {
                items.add(MediaItem.fromUri(channelUris[i]));
            }
        }
        return items;
    }

    /** Loads slots A/B/C into the prime player, starting at slot A, and B/C into the cruising one. */
    public void initializePlayer() {
        if (secondPlayer == null) {
            createPlayers();
        }
        // The slots are the last three channels played, most recent (slot A) first.
        if (prefs.mediaUriList != null && !prefs.mediaUriList.isEmpty()) {
            for (int i = 0; i < channelUris.length; i++) {
                channelUris[i] = i < prefs.mediaUriList.size() ? Uri.parse(prefs.mediaUriList.get(i)) : null;
            }
        } else if (prefs.mediaUri != null) {
            channelUris[0] = prefs.mediaUri;
        }
        List<MediaItem> items = slotItems(0);
        if (items.isEmpty()) {
            Timber.w("initializePlayer: no channel in slot A");
            return;
        }
        isPreparing = true;
        activePlayerIndex = 0;
        currentMediaIndex = 0;
        playbackLocked = offPiste = false;
        secondPlayer.setMediaItems(items, true);
        secondPlayer.prepare();
        secondPlayer.setPlayWhenReady(true);
        addSecondaryPlaylistItems();
        if (playerView != null) {
            playerView.setKeepScreenOn(true);
        }
        isPreparing = false;
    }

    /** Writes slots C, B, A to the settings' recent list, so A stays the most recent. */
    void saveSlots() {
        prefs.updatingList = true;
        for (int i = channelUris.length - 1; i >= 0; i--) {
            if (channelUris[i] != null) {
                prefs.updateMedia(this, channelUris[i], null);
            }
        }
        prefs.updatingList = false;
    }

    /** Slots B and C go to the cruising player, ready for a swap. */
    public void addSecondaryPlaylistItems() {
        if (firstPlayer == null) {
            return;
        }
        List<MediaItem> items = slotItems(1);
        firstPlayer.setMediaItems(items, true);
        if (secondPlayer != null && secondPlayer.getMediaItemCount() == 1) {
            secondPlayer.addMediaItems(items);
        }
    }

    public void releasePlayer(boolean saveState) {
        if (saveState && secondPlayer != null) {
            lastPositionTime = System.currentTimeMillis();
        }
        if (playerView != null) {
            playerView.setPlayer(null);
            playerView.setKeepScreenOn(false);
        }
        if (secondPlayer != null) {
            secondPlayer.release();
        }
        if (firstPlayer != null) {
            firstPlayer.release();
        }
        secondPlayer = firstPlayer = mainPlayer = null;
        player = null;
    }

    /** Leaves the player screen for another activity: playback stops and the players go. */
    public void leavePlayer() {
        stopPlayback();
        releasePlayer(true);
    }

    public void stopPlayback() {
        if (firstPlayer != null) {
            beforeFirstPlayerStop();
            firstPlayer.stop();
        }
        if (secondPlayer != null) {
            secondPlayer.stop();
        }
        applyStoppedState(!playbackLocked);
    }

    /** The cruising player is about to stop: its frame is no longer on screen. */
    public void beforeFirstPlayerStop() {
        cruisingFrameRendered = false;
    }

    /** After a stop the screen may sleep; unlocked stops also go back to slot A. */
    public void applyStoppedState(boolean backToPrimary) {
        if (playerView != null) {
            playerView.setKeepScreenOn(false);
        }
        if (backToPrimary) {
            activePlayerIndex = 0;
            playbackLocked = offPiste = false;
        }
    }

    /** Moves the prime player to the next slot (A to B to C to A). */
    public void skipToNext() {
        if (secondPlayer == null || secondPlayer.getMediaItemCount() == 0) {
            return;
        }
        int next = (secondPlayer.getCurrentMediaItemIndex() + 1) % secondPlayer.getMediaItemCount();
        secondPlayer.seekToDefaultPosition(next);
        activePlayerIndex = next;
    }

    /** Request code of the local video picker; its answer plays in onActivityResult. */
    public static final int REQUEST_CHOOSER_VIDEO = 20;

    /**
     * Opens a picker for a local video, starting at the given place: the MediaStore chooser when
     * the settings ask for it (fileAccess "mediastore", or "auto" without a document picker),
     * else the system's document picker.
     */
    public void openMedia(Uri pickerInitialUri) {
        Intent intent = createOpenDocumentIntent(pickerInitialUri, Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        if ("mediastore".equals(prefs.fileAccess)
                || (!"saf".equals(prefs.fileAccess) && intent.resolveActivity(getPackageManager()) == null)) {
            intent = new Intent(this, MediaStoreChooserActivity.class);
        }
        startActivityOrShowError(intent, REQUEST_CHOOSER_VIDEO);
    }

    /** Plays a URI in slot A. */
    public void playMedia(Uri uri) {
        if (uri == null) {
            return;
        }
        prefs.updateMedia(this, uri, null);
        initializePlayer();
    }

    /** The picked local video (MediaStoreChooserActivity answers with action "RESULT" and its uri). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHOOSER_VIDEO && resultCode == RESULT_OK && data != null) {
            playMedia(data.getData());
        } else if (requestCode == 11 && resultCode == RESULT_OK && data != null) {
            // the chosen file becomes the subtitle of the playing item, as a found one does
            new AsyncResultRunnable(0, new SubtitleFetcher(this, null), data.getData()).run();
        }
    }

    public Object findCurrentMedia() {
        return channelUris[0];
    }

    public void playCurrentMedia() {
        if (currentMedia instanceof Uri) {
            playMedia((Uri) currentMedia);
        } else {
            initializePlayer();
        }
    }

    /** Slot B takes slot A's place and the old A waits in B: a permanent swap. */
    public void forcePlaylistSwap() {
        // B becomes the most recent channel, so it leads the slots and A follows it.
        if (channelUris[1] != null) {
            prefs.updatingList = true;
            prefs.updateMedia(this, channelUris[0], null);
            prefs.updateMedia(this, channelUris[1], null);
            prefs.updatingList = false;
        }
        lastSwapTime = System.currentTimeMillis();
        swapPending = false;
        initializePlayer();
    }

    /** Returns playback to slot A straight away, keeping the prime player's items. */
    public void fastSwitch(Boolean toPrimary) {
        if (secondPlayer == null) {
            initializePlayer();
            return;
        }
        if (Boolean.TRUE.equals(toPrimary)) {
            secondPlayer.seekToDefaultPosition(0);
            activePlayerIndex = 0;
            playbackLocked = offPiste = false;
        } else {
            skipToNext();
        }
        secondPlayer.setPlayWhenReady(true);
    }

    /** Puts the channel from the selected slot (or index) in slot A and plays it. */
    public void setupNextChannel(int index) {
        int idx = Math.abs((index < 0 ? selectedIndex : index) % 3);
        if (idx != 0 && channelUris[idx] != null) {
            prefs.updatingList = true;
            prefs.updateMedia(this, channelUris[0], null);
            prefs.updateMedia(this, channelUris[idx], null);
            prefs.updatingList = false;
        }
        initializePlayer();
    }

    /** Back to slot A after leaving it (an advert ended or the user returned). */
    public void clientReturn() {
        handler.removeCallbacks(escapeRunnable);
        playbackLocked = offPiste = false;
        jolting = false;
        if (secondPlayer != null && activePlayerIndex != 0) {
            secondPlayer.seekToDefaultPosition(0);
            activePlayerIndex = 0;
        }
    }

    public void restartTimer() {
        timeStopAt = -1L;
        timerCycle++;
    }

    public void triggerSoftCloud() {
        Intent intent = new Intent("passMessage");
        intent.setPackage(getPackageName());
        intent.putExtra("command", "CLOUD_ACCEPTED");
        intent.putExtra("timeout", 20.0);
        intent.putExtra("whence", 0.0);
        sendBroadcast(intent);
    }

    /** Stops playback now; with fallback the player is rebuilt once. */
    public void startQuickKill(boolean fallback) {
        stopPlayback();
        if (fallback && !quickKillFallbackDone) {
            quickKillFallbackDone = true;
            initializePlayer();
        }
    }

    /** Runs one of the player's fixed actions (PlayerActionTask) after the delay. */
    public void postAutoAction(int action, long delayMs) {
        handler.postDelayed(new PlayerActionTask(action), delayMs);
    }

    public void saveChosenJoltTimersForLaterRepop() {
        lastSwapTime = nextSwapTime;
    }

    public void applyMovementState(boolean enabled) {
        surfPending = enabled;
        if (repeatButton != null) {
            repeatButton.setActivated(enabled);
        }
    }

    /** Covers the picture with a colour (argb) to hide it. */
    public void showColorBlot(int color) {
        if (overlayView != null) {
            overlayView.setBackgroundColor(color);
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    /** Sets the GL view's frame rate; a rate of 0 or less goes back to the video's own rate. */
    public void updateFrameRate(DummyEPlayerView view, float frameRate) {
        if (view == null) {
            return;
        }
        if (frameRate <= 0f && secondPlayer != null && secondPlayer.getVideoFormat() != null) {
            frameRate = secondPlayer.getVideoFormat().frameRate;
        }
        view.setFrameRate(frameRate);
    }

    public void clearAllVisualFilters() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    public void showMainMenu() {
        showMenuPanel(true, true);
    }

    public void showMenuPanel(boolean focus, boolean expand) {
        if (menuPanel != null) {
            menuPanel.setVisibility(View.VISIBLE);
            if (focus) {
                menuPanel.requestFocus();
            }
        }
    }

    public void showPrompt(boolean focus, boolean expand) {
        new AlertDialog.Builder(this).setMessage(getString(R.string.app_name))
                .setPositiveButton(android.R.string.ok, (d, w) -> showMainMenu()).show();
    }

    public void showSettings() {
        settingsOpened = true;
        startActivityOrShowError(new Intent().setClassName(this, getPackageName() + ".SettingsActivity").putExtra("quickkill", false), 101);
    }

    public void showMoreHelp() {
        showSnackbar(getString(R.string.app_name), null, false);
    }

    public void showSnackbar(String text, String action, boolean indefinite) {
        if (rootView == null) {
            return;
        }
        currentSnackbar = Snackbar.make(rootView, text, indefinite ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
        if (action != null) {
            currentSnackbar.setAction(action, v -> currentSnackbar.dismiss());
        }
        currentSnackbar.show();
    }

    public void updateControlsVisibility(boolean visible, boolean animate) {
        if (controlsLayout != null) {
            controlsLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** Keep and kick are usable only while playback is on slot B or C. */
    public void updateMenuState() {
        boolean away = activePlayerIndex != 0;
        if (keepButton != null) {
            keepButton.setEnabled(away);
        }
        if (kickButton != null) {
            kickButton.setEnabled(away);
        }
    }

    public void updateOrientationButton() {
        if (orientationButton != null) {
            orientationButton.setActivated(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public void updateResizeIcon() {
        if (resizeButton != null && playerView != null) {
            resizeButton.setImageLevel(playerView.getResizeMode());
        }
    }

    public void updateResizeMode() {
        updateResizeIcon();
    }

    /** Shows the slot names, the given one highlighted. */
    public void updatePrimaryChannelDisplay(String[] names, int highlighted) {
        for (int i = 0; i < names.length && i < channelLabels.length; i++) {
            channelLabels[i] = names[i];
        }
        if (channelNameText != null && highlighted >= 0 && highlighted < names.length) {
            channelNameText.setText(names[highlighted]);
        }
    }

    public void updateSleepTimer() {
        if (timerButton != null) {
            timerButton.setActivated(timeStopAt > 0);
        }
    }

    public void refreshUi() {
        updateMenuState();
        updateSleepTimer();
        updateResizeIcon();
    }

    public void setAway(boolean away) {
        this.away = away;
    }

    public void enableAutoRotation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void startActivityOrShowError(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** Asks for access to a folder of videos; the answer goes to ScopeDialogConfirmListener. */
    public void showPermissionDialog(boolean applyScope, boolean startPlayback) {
        new AlertDialog.Builder(this).setMessage(R.string.choose_file)
                .setPositiveButton(android.R.string.ok, new ScopeDialogConfirmListener(this, applyScope, startPlayback))
                .show();
    }

    /** Opens the document picker for a subtitle file beside the video (request 11). */
    public void openSubtitlePicker(Uri videoUri) {
        Intent intent = createOpenDocumentIntent(videoUri, Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityOrShowError(intent, 11);
    }

    /** Takes lasting read access to the chosen folder and remembers it. */
    public void applyScope(Uri scope) {
        if (scope == null) {
            return;
        }
        try {
            getContentResolver().takePersistableUriPermission(scope, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            Timber.w(e, "no lasting access to %s", scope);
        }
        prefs.scopeUri = prefs.scopeSetting = scope;
        prefs.sharedPreferences.edit().putString("scopeUri", scope.toString()).apply();
    }

    public Uri resolveSubtitleUri() {
        return currentMediaUri;
    }

    /** The prime player's first picture: the engine's frame timer starts a moment later. */
    public static final class FirstFrameListener implements Player.Listener {
        public final PlayerActivity activity;

        public FirstFrameListener(PlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onRenderedFirstFrame() {
            if (activity.prefs.timerActorEnabled) {
                activity.handler.postDelayed(new PlayerActionTask(2), 2000L);
            }
        }

        /** The channel the prime player starts (at the start, from the menu, a switch, keep, kick or jolt) is the room its frames carry. */
        @Override
        public void onMediaItemTransition(MediaItem item, int reason) {
            if (item != null && item.localConfiguration != null) {
                currentChannelName = currResourceName = lastSentTag = item.localConfiguration.uri.toString();
                // slot A's channel is the one cloud detection joins
                if (activity.micService != null && secondPlayer.getCurrentMediaItemIndex() == 0) {
                    activity.micService.currentChannel = currResourceName;
                }
                // a video starts (not the same one again with the subtitle found for it)
                if (item.localConfiguration.subtitleConfigurations.isEmpty()) {
                    new SubtitleFinder(activity, item.localConfiguration.uri).start();
                    if (activity.prefs.frameRateMatching) {
                        new Thread(new MediaInfoRunnable(activity, item.localConfiguration.uri, false, 0)).start();
                    }
                }
            }
        }
    }

    public static final class PlayerState {
        public boolean errorConfirmed;
    }

    /** The bound MicService gets slot A's channel, goes to the foreground (FakeService) and starts listening. */
    public final class MicConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            MicService service = ((MicService.BackgroundRecorderBinder) binder).getService();
            micService = service;
            if (prefs.mediaUri != null) {
                service.currentChannel = prefs.mediaUri.toString();
            }
            ContextCompat.startForegroundService(PlayerActivity.this, new Intent(PlayerActivity.this, FakeService.class));
            service.innerFakeStartListening();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            micService = null;
        }
    }

    /** The "passMessage" broadcasts of the click listeners and the mic service. */
    public static final class MessageReceiver extends BroadcastReceiver {
        public final PlayerActivity activity;

        public MessageReceiver(PlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            String message = intent.getStringExtra("message");
            Timber.d("passMessage " + command + " " + message);
            if (message != null && activity.statusText != null) {
                activity.statusText.setText(message);
            }
            if ("CLOUD_ACCEPTED".equals(command) || "NEW_ACCEPTED".equals(command)) {
                // an advert starts in `whence` seconds: the cloud-accepted click (VisualMasterRunnable 8)
                advertCloud = true;
                long whence = (long) (intent.getDoubleExtra("whence", 0.0) * 1000);
                activity.handler.postDelayed(new VisualMasterRunnable(activity.visualMasterListener, 8), whence);
            } else if ("ESCAPE".equals(command)) {
                activity.transitionManagerListener.onSoftTransitionEnd();
            }
        }
    }

    // ----- listeners handed to the engine, the menu and the views -----
    public static class MovementButtonListener {
        public final PlayerActivity activity;
        public final PlayerActivity this$0;
        public final PlayerActivity playerActivity;

        public MovementButtonListener(PlayerActivity activity) {
            this.activity = this.this$0 = this.playerActivity = activity;
        }

        public PlayerActivity getActivity() {
            return activity;
        }

        /** The playlist's next plays go to slots B and C; slot A is the saved mediaUri. */
        public void setNextPlays(String second, String third) {
            Prefs prefs = activity.prefs;
            String first = prefs.sharedPreferences.getString("mediaUri", null);
            prefs.updatingList = true;
            for (String uri : new String[]{third, second, first}) {
                if (uri != null && !uri.isEmpty()) {
                    prefs.updateMedia(activity, Uri.parse(uri), null);
                }
            }
            prefs.updatingList = false;
            if (autoPlayEnabled && (secondPlayer == null || secondPlayer.getMediaItemCount() == 0)) {
                activity.initializePlayer();
            }
        }

        public boolean hasWindowFocus() {
            return activity.hasWindowFocus();
        }

        public void showToast(String text) {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }

        public void showStatus(String text) {
            if (activity.statusText != null) {
                activity.statusText.setText(text);
                activity.statusText.setVisibility(View.VISIBLE);
            }
        }

        public void showMessage(String text) {
            activity.showSnackbar(text, null, false);
        }

        /** A notice on the video, coloured by the last notice level. */
        public void showNotice(String text) {
            if (playerView != null) {
                playerView.setExoErrorMessageText(text);
            }
        }

        /** Colours the duration label: 0 muted white, 1 yellow, 2 red, 3 orange, 4 green, 5 grey. */
        public void setNoticeLevel(int level) {
            activity.handler.post(new StatusLabelTask(activity, activity.durationText.getText().toString(), level));
        }

        public void cancelMovementTimer() {
            if (movementMenu != null) {
                movementMenu.cancelMovement();
            }
            nextSwapTime = -1L;
        }

        public void cancelShutdownTimer() {
            if (movementMenu != null) {
                movementMenu.cancelTimer();
            }
            cancelShutdown();
        }

        public void cancelShutdown() {
            activity.handler.removeCallbacks(activity.stopCheckRunnable);
            timeStopAt = -1L;
            activity.updateSleepTimer();
        }

        /** Stops playback after the given minutes without a key press. */
        public void shutdownAfterInactivity(int minutes) {
            activity.handler.removeCallbacks(activity.stopCheckRunnable);
            timeStopAt = System.currentTimeMillis() + minutes * 60000L;
            activity.handler.postDelayed(activity.stopCheckRunnable, minutes * 60000L);
            activity.updateSleepTimer();
        }

        public void scheduleJolt(long delayMs, String url, boolean initial) {
            nextSwapTime = System.currentTimeMillis() + delayMs;
            activity.handler.postDelayed(() -> jolt(url, initial), delayMs);
        }

        /** Moves playback to a channel for now: it goes to slot B and plays, slot A stays. */
        public void jolt(String url, boolean initial) {
            jolting = true;
            switchSecondaryUri(1, url, true);
        }

        /** Lowers the players' volume to a percentage, for quiet hours. */
        public void taperOffSoundGently(int volumePercent) {
            float volume = Math.max(0, Math.min(100, volumePercent)) / 100f;
            if (secondPlayer != null) {
                secondPlayer.setVolume(volume);
            }
        }

        public void turnOffBumpersBecause(String reason) {
            activity.prefs.progBumping = false;
            showStatus("Bumping off: " + reason);
        }

        public void refreshMovementOptions() {
            if (movementMenu != null) {
                movementMenu.refresh();
            }
        }

        public void markGuideLoaded() {
            guideLoaded = true;
            refreshMovementOptions();
        }

        public int discardPileSize() {
            return discards;
        }

        /** X closes whatever menu is open and the controls with it. */
        public void handleXKey() {
            if (movementMenu != null) {
                movementMenu.mainPopup.dismiss();
                movementMenu.groupsPopup.dismiss();
            }
            if (playerView != null) {
                playerView.hideController();
            }
        }

        public void onXKey() {
            handleXKey();
        }

        public void onXPressed() {
            handleXKey();
        }

        /** Right in a timer list moves on to the next slot's channel. */
        public void onRightKey() {
            activity.skipToNext();
        }

        public void onSwitchToTimerMenu() {
            keepControllerVisible();
        }

        public void onSubmenuOpened() {
            keepControllerVisible();
        }

        /** A channel picked by number (slot 3) plays at once in slot A. */
        public void onChannelChosen(int slot, String url) {
            onItemChosen(slot >= channelUris.length ? 0 : slot, url);
        }

        /** A channel chosen for a slot: slot A (and X, slot 3) plays it now, B and C hold it for the switch button. */
        public void onItemChosen(int slot, String url) {
            if (slot == 0 || slot >= channelUris.length) {
                switchPrimaryUri(0, url);
            } else {
                switchSecondaryUri(slot, url, false);
            }
        }

        public void showChannelOverlay(String url, int slot, boolean focused, boolean chosen, boolean quick) {
            // the room the frames carry, which a rediscovery and a picked corner name too
            currentChannelName = currResourceName = lastSentTag = url;
            if (activity.channelNameText != null) {
                activity.channelNameText.setText(getKeyLabel(slot) + " " + url);
                activity.channelNameText.setVisibility(View.VISIBLE);
            }
        }

        /** Puts a channel in slot A and plays it; the old A moves to B. */
        public void switchPrimaryUri(int slot, String url) {
            movementMenu.markChannelRecent(url);
            activity.prefs.updateMedia(activity, Uri.parse(url), null);
            activity.initializePlayer();
        }

        /** Puts a channel in slot B or C; with play, playback moves to that slot. */
        public void switchSecondaryUri(int slot, String url, boolean play) {
            channelUris[slot] = Uri.parse(url);
            activity.saveSlots();
            if (secondPlayer == null) {
                return;
            }
            int current = secondPlayer.getCurrentMediaItemIndex();
            if (secondPlayer.getMediaItemCount() > 1) {
                secondPlayer.removeMediaItems(1, secondPlayer.getMediaItemCount());
            }
            activity.addSecondaryPlaylistItems();
            if (play) {
                secondPlayer.seekToDefaultPosition(Math.min(slot, secondPlayer.getMediaItemCount() - 1));
                activePlayerIndex = secondPlayer.getCurrentMediaItemIndex();
                playbackLocked = offPiste = activePlayerIndex != 0;
                activity.backPressedOffPiste = false;
            } else if (current < secondPlayer.getMediaItemCount()) {
                activePlayerIndex = current;
            }
        }

        public boolean guideLoaded;
        public int discards;
    }

    /** Turns the volume manager's decisions into volume: mutes adverts and brings the sound back. */
    public static class VolumeManagerListener {
        public final PlayerActivity activity;
        public boolean secondarySoundSwitchToggle;
        private float volumeBeforeMute = 1f;

        public VolumeManagerListener(PlayerActivity activity) {
            this.activity = activity;
            this.secondarySoundSwitchToggle = activity.prefs != null && activity.prefs.secondarySoundSwitchToggle;
        }

        public boolean getSecondarySoundSwitchToggle() {
            return secondarySoundSwitchToggle;
        }

        public void setSecondarySoundSwitchToggle(boolean value) {
            secondarySoundSwitchToggle = value;
        }

        // The volume manager calls from its own thread; the player belongs to the main thread.
        private void setVolume(float fraction, boolean muting) {
            activity.handler.post(() -> {
                if (secondPlayer != null) {
                    if (muting && secondPlayer.getVolume() > 0f) {
                        volumeBeforeMute = secondPlayer.getVolume();
                    }
                    secondPlayer.setVolume(muting ? 0f : volumeBeforeMute * fraction);
                }
            });
        }

        private void mute() {
            setVolume(0f, true);
            activity.adMuted = true;
        }

        private void unmute(float fraction) {
            setVolume(fraction, false);
            activity.adMuted = fraction <= 0f;
        }

        /** An advert began: mute. */
        public void onProxyTrigger() {
            advertActive = true;
            advertNotOver = true;
            mute();
        }

        public void onProxyTriggerAuto() {
            onProxyTrigger();
        }

        /** The advert is over: the sound comes back. */
        public void onProxyTriggerReturn(boolean accepted) {
            advertActive = false;
            advertNotOver = false;
            adEverOver = true;
            unmute(1f);
        }

        public void onProxyTriggerReturnHalf() {
            unmute(0.5f);
        }

        public void onProxyTriggerThankfulBlast() {
            advertActive = false;
            unmute(1f);
        }

        public void onProxyTriggerThankfulMute() {
            mute();
        }

        public void onProxyUndoAllTransitions() {
            advertActive = advertNotOver = advertCloud = false;
            unmute(1f);
        }

        /** A manual advert timeout set by touch; shown as a toast. */
        public void onProxyTouchSetManualTimeout(long millis, boolean start, boolean extend) {
            activity.handler.post(new TimedownToastTask(millis, this));
            if (start) {
                onProxyTrigger();
            }
        }

        public void onSetEarlyMuteViaTouch() {
            mute();
        }

        public void onManualStartDuringNoActiveTransition(long time) {
            lastVolumePressTime = time;
            onProxyTrigger();
        }

        public void onManualEscapeDuringTransition() {
            activity.advertEverEscaped = true;
            onProxyTriggerReturn(false);
        }

        public void onManualEscapeDuringFinishingTransition() {
            onManualEscapeDuringTransition();
        }

        public void onManualExtendDuringTransition() {
            activity.handler.post(new VolumeUnmuteRunnable(this, 0));
        }

        public void onClearAnyTentativeStarts() {
            logoMatchPending = false;
            fastStartAdDown = false;
        }

        public void onDisableKeepButton() {
            keepButtonEnabled = false;
            if (activity.keepButton != null) {
                activity.handler.post(() -> Utils.setButtonEnabled(activity, activity.keepButton, false));
            }
        }

        /** The advert's or programme's length on the duration label, in the given colour. */
        public void showDuration(int colorIndex, long millis) {
            String text = millis > 0 ? (millis / 60000L) + ":" + String.format(java.util.Locale.ROOT, "%02d", (millis / 1000L) % 60) : "";
            activity.handler.post(new StatusLabelTask(activity, text, colorIndex));
        }

        public void updateAdvertTimeDown(long millis) {
            activity.handler.post(new ElapsedLabelTask(activity, millis, (millis / 1000L) + "s"));
        }

        public void notifyFinishing(boolean finishing) {
            advertNotOver = !finishing;
        }

        public void notifyMuteStarted() {
            activity.adMuted = true;
        }

        public void manualAccept() {
            onProxyTriggerReturn(true);
        }
    }

    /** The engine's main timer and its transitions, shown on the controls. */
    public static class TransitionManagerListener {
        public final PlayerActivity activity;

        public TransitionManagerListener(PlayerActivity activity) {
            this.activity = activity;
        }

        public void onMainTimerElapsed() {
            timerCycle++;
            activity.handler.post(activity::refreshUi);
        }

        public void onMainTimerStopped() {
            activity.handler.post(activity::refreshUi);
        }

        /** A respite: no advert checks for a while. */
        public void onAutoRespiteRequest(long millis) {
            alternateLogoTimeMillis = System.currentTimeMillis() + millis;
        }

        public void onLongCheckRequest() {
            logoMatchPending = true;
        }

        public void onSoftTransitionEnd() {
            advertCloud = false;
            activity.handler.post(activity::refreshUi);
        }

        public void onHardTransitionStart(long timestamp) {
            lastBeatTime = timestamp;
            advertActive = true;
            activity.handler.post(activity::refreshUi);
        }
    }

    /** The picture checks: asks for frames and lifts the cover put over the picture. */
    public static class VisualMasterListener {
        public final PlayerActivity activity;
        public final Prefs prefs;

        /** Restarts the player when the picture keeps giving the engine no answer. */
        public final PlayerActivity$VisualMasterListener$1 restarter = new PlayerActivity$VisualMasterListener$1(this);

        public VisualMasterListener(PlayerActivity activity) {
            this.activity = activity;
            this.prefs = activity.prefs;
        }

        public void askForMoreOre() {
            activity.handler.post(activity::grabFrame);
        }

        /** Discovery looks at its attempt-th frame. */
        public void onLogoSearch(int attempt) {
            isSearching = true;
            if (attempt <= 5) {
                activity.handler.post(new VisualMasterUiRunnable(this, attempt - 1, 3));
            }
        }

        /** The logo was found in the quadrant. */
        public void onLogoFound(int quadrant) {
            isSearching = false;
            logoMatchActive = true;
            if (currentSnackbar != null) {
                activity.handler.post(new PlayerActionTask(12));
            }
        }

        /** The logo is gone: the adCount-th advert. */
        public void onLogoLoss(int adCount) {
            isSearching = true;
            activity.handler.post(new VisualMasterUiRunnable(this, adCount, 0));
        }

        /** The logo is back after an advert. */
        public void onLogoReturn() {
            isSearching = false;
            activity.handler.post(new VisualMasterRunnable(this, 4));
        }

        /** An advert's corner logo: 3 a tumor, 5 learned as an infraction, 1 an infraction recognised. */
        public void onInfraction(int actionId) {
            activity.handler.post(new VisualMasterRunnable(this, actionId));
        }

        /** Frames kept giving no answer: the player starts again. */
        public void onSloppyGrabs() {
            activity.handler.post(restarter);
        }

        public void removeDistortionVeil() {
            activity.handler.post(activity::clearAllVisualFilters);
        }

        public void pierceTheVeil() {
            removeDistortionVeil();
        }
    }

    public static class HunterMasterListener {
        public final PlayerActivity activity;

        public HunterMasterListener(PlayerActivity activity) {
            this.activity = activity;
        }

        /** The server has handled the logo upload. */
        public void onServerProcessed(boolean ok) {
            logoResurrected = ok;
        }
    }

    public static class AccountButtonListener {
        public final PlayerActivity activity;

        public AccountButtonListener(PlayerActivity activity) {
            this.activity = activity;
        }
    }

    /** What the decoder fallback dialog (FallbackDialogTask, its only kind) acts on. */
    public static class ResidentialFallbackTask {
        public final PlayerActivity activity;

        public ResidentialFallbackTask(PlayerActivity activity) {
            this.activity = activity;
        }
    }
}
