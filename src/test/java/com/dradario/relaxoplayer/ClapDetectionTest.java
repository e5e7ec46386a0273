/*
 * Robolectric tests of clap detection: each test installs a shadow AudioRecord source that serves
 * a synthetic recording, turns the clapper setting on through the settings screen, then launches
 * PlayerActivity. The recorder thread reads the source while the test thread drives the main
 * looper and polls PlayerActivity's static onset fields and the prime player. The shared volatile
 * flag listening holds the source on its quiet opening until the test flips it. The loopback test
 * also checks that the recorder thread ends and stops MicService and FakeService.
 */
package com.dradario.relaxoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.dradario.relaxoplayer.services.FakeService;
import com.dradario.relaxoplayer.services.MicService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Random;
import java.util.Set;

/** Clap detection (the clapper setting): recorded sound goes through AudioRecorderTask to the percussion detector. */
@RunWith(RobolectricTestRunner.class)
public class ClapDetectionTest {
    /**
     * Sample rate of the synthetic audio; three seconds of 16-bit mono is RATE * 3 * 2 = 132300
     * bytes.
     */
    static final int RATE = 22050;

    PlayerActivity activity;
    /**
     * Volatile because the recorder thread reads it inside readInByteArray while the test thread
     * sets it.
     */
    volatile boolean listening;

    /** 16-bit little-endian mono: faint noise for three seconds, with a clap (a loud decaying burst) at 1.5 s if asked. */
    static byte[] recording(boolean clap) {
        // A fixed seed gives the same noise and the same clap on every run, so detection results
        // repeat.
        Random random = new Random(7);
        byte[] pcm = new byte[RATE * 3 * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            // Background noise has a standard deviation of 0.002 of full scale, about 65 after
            // scaling to 16 bits.
            double sample = random.nextGaussian() * 0.002;
            // Negative until sample 33075 (1.5 s), so the burst is added only from there on.
            int sinceClap = i - RATE * 3 / 2;
            if (clap && sinceClap >= 0) {
                // The decay constant is 600 samples (about 27 ms); by 1800 samples (about 82 ms)
                // the burst is down to e^-3, roughly 5 % of its start.
                sample += random.nextGaussian() * 0.5 * Math.exp(-sinceClap / 600.0);
            }
            // Clamped before the cast so loud clap peaks saturate at the 16-bit limits instead of
            // wrapping to the opposite sign.
            short value = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample * 32767));
            // Low byte first, then high byte, which makes the data little-endian.
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        return pcm;
    }

    /**
     * The recorder hands out the recording's first, quiet half second over and over until the test
     * listens, then the rest at about four times real speed, then silence.
     */
    PlayerActivity startWith(byte[] pcm) throws Exception {
        // A one-element array so the anonymous source can advance the read position it shares
        // across calls.
        int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // The whole requested region is zeroed first, so anything read past the
                // recording's end comes back as silence.
                java.util.Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
                // Clamped at zero, so reads after the end copy nothing and only the zeroed silence
                // is returned.
                int n = Math.max(0, Math.min(sizeInBytes, pcm.length - at[0]));
                System.arraycopy(pcm, at[0], audioData, offsetInBytes, n);
                at[0] += n;
                // RATE bytes is half a second of 16-bit mono (11025 samples). The rewind keeps
                // serving quiet audio that ends well before the clap at byte 66150 until listening
                // turns true.
                if (!listening && at[0] >= RATE) {
                    at[0] = 0;
                }
                try {
                    // The buffer lasts sizeInBytes / 2 / RATE seconds in real time, and dividing
                    // by 4 plays it four times faster; for example 4096 bytes sleeps 4096000 / 2 /
                    // 22050 / 4 = 23 ms.
                    Thread.sleep(sizeInBytes * 1000L / 2 / RATE / 4);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Always reports a full buffer, so the reader never sees a short or failed read.
                return sizeInBytes;
            }
        });
        // These static fields outlive a test, so they are reset here; otherwise an earlier test's
        // onset would satisfy a later wait.
        PlayerActivity.isClapDetected = false;
        PlayerActivity.lastOnsetTime = 0;
        // clap detection turned on from the settings screen; the next start records sound
        SettingsScreenTest.openSettings().findPreference("clapperToggle").performClick();
        activity = (PlayerActivity) AppStarter.launch().get();
        return activity;
    }

    @After
    public void stop() {
        // The loopback test clears this same flag just before it waits for the recorder thread to
        // finish; here it is cleared before the activity finishes.
        activity.isAutoScrolling = false;
        activity.finish();
        // Clears the source so a later test cannot read this test's recording.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aClapIsDetectedAndPlaysThePrimePlayer() throws Exception {
        startWith(recording(true));
        // Before listening the source only repeats quiet audio, so nothing may have started the
        // player yet.
        assertFalse(PlayerActivity.getPrimePlayer().getPlayWhenReady());
        listening = true;

        // Runs the main looper for up to 10 s until the recorder thread records an onset.
        assertTrue(AppStarter.runMainLooperUntil(10000, () -> PlayerActivity.lastOnsetTime > 0));
        // A little more looper time lets the main-thread work that follows the onset reach the
        // player.
        AppStarter.runMainLooper(100);
        assertTrue(PlayerActivity.getPrimePlayer().getPlayWhenReady());
    }

    @Test
    public void aQuietRecordingIsNotAClap() throws Exception {
        startWith(recording(false));
        listening = true;

        // After the rewind, the remaining 2.5 s of audio takes about 625 ms at four times speed,
        // so these waits cover the whole recording and its trailing silence.
        AppStarter.runMainLooper(1500);
        Thread.sleep(1500);
        AppStarter.runMainLooper(100);
        assertEquals(0, PlayerActivity.lastOnsetTime);
        assertFalse(PlayerActivity.isClapDetected);
        assertFalse(PlayerActivity.getPrimePlayer().getPlayWhenReady());
    }

    @Test
    public void withTheLoopbackOnTheRecorderStopsTheServicesAsItEnds() throws Exception {
        // Loopback is set before startWith so the launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("loopbackToggle", true).commit();
        startWith(recording(false));
        // The recorder runs on a thread named AudioRecorderTask and is found by that name.
        Thread recorder = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("AudioRecorderTask")).findFirst().get();

        activity.isAutoScrolling = false;
        // The join is capped at 5 s, and isAlive then tells a real end from a timeout.
        recorder.join(5000);
        assertFalse(recorder.isAlive());
        Set<String> stopped = new java.util.HashSet<>();
        // The two services can stop in either order, so their names are collected into a set.
        for (int i = 0; i < 2; i++) {
            stopped.add(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        }
        assertEquals(Set.of(MicService.class.getName(), FakeService.class.getName()), stopped);
    }
}
