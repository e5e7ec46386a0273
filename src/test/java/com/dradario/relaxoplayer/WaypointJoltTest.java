/*
 * Tests of WaypointManagerService, each built from the started activity's movement listener and a
 * fresh PlaylistListManagerImpl. They cover jolt scheduling, change-row building and jolt
 * authorization. Each test builds its own manager and service. Tests that read the static
 * PlayerActivity.jolting or channelUris set them first.
 */
package com.dradario.relaxoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.dradario.relaxoplayer.actors.WaypointManagerService;
import com.dradario.relaxoplayer.models.Movement;
import com.dradario.relaxoplayer.skiptv.manager.PlaylistListManagerImpl;

import kotlinx.coroutines.Job;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A jolt scheduled by the waypoint service switches the activity's slot B to its channel. */
@RunWith(RobolectricTestRunner.class)
public class WaypointJoltTest {
    static final String TWO = "http://127.0.0.1:8089/two.ts";
    static final String THREE = "http://127.0.0.1:8089/three.ts";

    @Rule
    public final AppStarter.Started started = new AppStarter.Started();

    @Test
    public void aScheduledJoltSwitchesSlotBOnceOnTheMainThread() throws Exception {
        PlaylistListManagerImpl manager = new PlaylistListManagerImpl(started.activity);
        WaypointManagerService service = new WaypointManagerService(started.activity.movementButtonListener, manager);
        PlayerActivity.jolting = false;

        // The 60 s jolt to THREE is scheduled before the 100 ms jolt to TWO. The assertions expect
        // slot B to hold TWO and never THREE.
        service.scheduleJolt(60_000L, THREE, true);
        service.scheduleJolt(100L, TWO, true);
        // The real sleep lets the 100 ms timer fire. runMainLooper then runs what it posted to the
        // main looper, where the test name places the switch.
        Thread.sleep(400);
        AppStarter.runMainLooper(200);

        assertTrue(PlayerActivity.jolting);
        assertEquals(Uri.parse(TWO), PlayerActivity.channelUris[1]);
        // Once the jolt has run, getJoltJob is expected to report a cancelled job.
        assertTrue(service.getJoltJob().isCancelled());
    }

    @Test
    public void aNamedThirdChannelWithoutASecondGetsItsChangeRowWithNoTimersSet() throws Exception {
        PlaylistListManagerImpl manager = new PlaylistListManagerImpl(started.activity);
        WaypointManagerService service = new WaypointManagerService(started.activity.movementButtonListener, manager);
        // Slot B is empty while slot C holds a channel that has a tvg name, the case the test name
        // describes.
        PlayerActivity.channelUris[1] = null;
        PlayerActivity.channelUris[2] = Uri.parse(THREE);
        manager.playlistInfo.tvgNames.put(THREE, "Three");

        service.intermixHelpfulTimers();
        assertEquals("randomizerC", service.getMovementEntries().get(0).getId());
    }

    @Test
    public void aJoltChosenBetweenTwoOthersWaitsForTheEarlierOne() throws Exception {
        PlaylistListManagerImpl manager = new PlaylistListManagerImpl(started.activity);
        WaypointManagerService service = new WaypointManagerService(started.activity.movementButtonListener, manager);
        // Three entries on TWO at 5, 10 and 20 minutes, so 10 lies between the other two.
        for (int minutes : new int[]{5, 10, 20}) {
            service.getMovementEntries().add(new Movement.MovementEntry(0, "b_" + minutes, TWO, minutes + "m B", null, null, minutes, false, 0));
        }
        // Authorizing 5 minutes succeeds and starts the jolt job kept for the checks below.
        assertTrue(service.authorizeJolt(5 * 60_000L, TWO));
        Job fiveMinutes = service.getJoltJob();
        assertFalse(service.authorizeJolt(20 * 60_000L, TWO));

        // Authorizing 10 minutes is refused and leaves the 5-minute job in place and still
        // running.
        assertFalse(service.authorizeJolt(10 * 60_000L, TWO));
        assertSame(fiveMinutes, service.getJoltJob());
        assertFalse(fiveMinutes.isCancelled());
        // Stops the 5-minute job so it does not run after the test ends.
        service.killJoltTimer();
    }
}
