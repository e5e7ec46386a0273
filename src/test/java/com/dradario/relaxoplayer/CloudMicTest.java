package com.dradario.relaxoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dradario.relaxoplayer.services.FakeService;
import com.dradario.relaxoplayer.services.MicService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import cloudserver.CloudServer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/** The cloud advert detector (MicService) against the stand-in server on 127.0.0.1, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CloudMicTest {
    /** The playlist's first channel, which a first start plays in slot A. */
    static final String CHANNEL = "http://127.0.0.1:8089/news1.ts";

    CloudServer server;
    ServiceController<MicService> service;
    PlayerActivity activity;

    /**
     * The server knows user "test" with the given password; the app, pointed at it with cloud
     * detection on, starts a first time with a playlist (no channel saved yet).
     */
    MicService start(String password) throws Exception {
        server = new CloudServer(0, "test", password).startAndWait();
        // cloud detection turned on from the settings screen; the next start binds the service
        SettingsScreenTest.openSettings().findPreference("audioSiphonToggle").performClick();
        AppStarter.setPrefs("pref_aj_host", "127.0.0.1:" + server.getPort());
        AppStarter.setPlaylistAndGuide("/playlists/local-channels.m3u", null);
        PlayerActivity.advertCloud = false;
        service = AppStarter.serveBoundService(MicService.class);
        activity = (PlayerActivity) AppStarter.launch().get();
        return service.get();
    }

    boolean broadcast(String command) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("passMessage".equals(intent.getAction()) && command.equals(intent.getStringExtra("command"))) {
                return true;
            }
        }
        return false;
    }

    @After
    public void stop() throws Exception {
        if (service != null) {
            service.destroy();
        }
        if (activity != null) {
            activity.finish();
        }
        server.stop(1000);
    }

    @Test
    public void theServiceConnectsAuthenticatesAndIsApprovedOnItsChannel() throws Exception {
        MicService mic = start("PASSWORD_PLACEHOLDER");

        assertTrue(AppStarter.runMainLooperUntil(15000, () -> mic.isConnectedApprovedNew));
        assertSame(mic, activity.micService);
        assertTrue(broadcast("AUTHENTICATED"));
        assertTrue(broadcast("LEAD"));
        assertEquals(CHANNEL, server.channels.values().iterator().next());
        // FakeService was started for the time it listens: Android runs it; it enters the
        // foreground, leaves it with its notification and stops itself
        Intent fake = null;
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (FakeService.class.getName().equals(started.getComponent().getClassName())) {
                fake = started;
            }
        }
        FakeService foreground = Robolectric.buildService(FakeService.class, fake).create().startCommand(0, 1).get();
        assertEquals(1, shadowOf(foreground).getLastForegroundNotificationId());
        assertTrue(shadowOf(foreground).isForegroundStopped());
        assertTrue(shadowOf(foreground).getNotificationShouldRemoved());
        assertTrue(shadowOf(foreground).isStoppedBySelf());
    }

    @Test
    public void aWrongPasswordGetsBadLoginAndTheServiceStops() throws Exception {
        MicService mic = start("another password");

        assertTrue(AppStarter.runMainLooperUntil(15000, () -> broadcast("BADLOGIN")));
        // the server closes the connection after BADLOGIN, which stops the recording loop
        assertTrue(AppStarter.runMainLooperUntil(5000, () -> !mic.recording));
        assertTrue(server.channels.isEmpty());
        assertFalse(mic.isConnectedApprovedNew);
    }

    @Test
    public void anAdStartAndEndFromTheServerReachTheActivity() throws Exception {
        MicService mic = start("PASSWORD_PLACEHOLDER");
        assertTrue(AppStarter.runMainLooperUntil(15000, () -> mic.isConnectedApprovedNew));

        double now = System.currentTimeMillis() / 1000.0;
        server.adStarts(CHANNEL, now, now + 30);

        assertTrue(AppStarter.runMainLooperUntil(5000, () -> "Advert Detected".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(PlayerActivity.advertCloud);
        assertTrue(broadcast("CLOUD_ACCEPTED"));
        assertTrue(mic.adInProgressForMe);

        // the server's ad end: the service sees its own advert over and escapes, which ends the
        // cloud advert in the activity
        server.adEnds(CHANNEL);
        assertTrue(AppStarter.runMainLooperUntil(5000, () -> !PlayerActivity.advertCloud));
        assertTrue(broadcast("ESCAPE"));
        assertFalse(mic.adInProgressForMe);
    }

    @Test
    public void aKeepOnSlotAEscapesOnTheServerToo() throws Exception {
        MicService mic = start("PASSWORD_PLACEHOLDER");
        assertTrue(AppStarter.runMainLooperUntil(15000, () -> mic.isConnectedApprovedNew));
        // another client on the channel hears what the server passes on
        List<String> heard = new CopyOnWriteArrayList<>();
        WebSocketClient other = new WebSocketClient(URI.create("ws://127.0.0.1:" + server.getPort())) {
            public void onOpen(ServerHandshake handshake) {
            }

            public void onMessage(String message) {
                heard.add(message);
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception e) {
            }
        };
        assertTrue(other.connectBlocking());
        other.send("{\"COMMAND\":\"DOWORK\",\"USER\":\"test\",\"PASS\":\"PASSWORD_PLACEHOLDER\"}");
        other.send("{\"COMMAND\":\"CHANSET\",\"CHAN_SET\":\"" + CHANNEL + "\"}");
        assertTrue(AppStarter.runMainLooperUntil(5000, () -> heard.contains("LURKER")));

        // the menu's keep (shuffle) button on slot A
        activity.menuBackground.performClick();
        activity.shuffleButton.performClick();
        assertTrue(AppStarter.runMainLooperUntil(5000, () -> heard.contains("ESCAPE")));
        other.close();
    }
}
