/*
 * Robolectric tests that build an ExoPlayer through CustomRenderersFactory. They play a generated
 * WAV tone and pump the main looper until the player reaches a state, reports an error, or the
 * factory delivers a resampled chunk. The chunk goes to a context implementing
 * Parser.ParsingFinishedListener. playUntilChunk and runUntil share the loop pattern: a bounded
 * count of 10 ms virtual main-looper steps, each followed by a short real sleep so playback
 * threads advance. Each test releases its player at the end.
 */
package com.dradario.relaxoplayer.customexo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import org.robolectric.RuntimeEnvironment;

import com.dradario.relaxoplayer.player.Parser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomRenderersFactoryTest {

    /** The player's context, as the activity is: it takes the resampled siphon chunks. */
    static class ListeningContext extends ContextWrapper implements Parser.ParsingFinishedListener {
        /**
         * A copy-on-write list, so chunks added by whichever thread calls onParsingFinished are
         * seen by the polling loop without locking.
         */
        final List<byte[]> chunks = new CopyOnWriteArrayList<>();

        ListeningContext(Context base) {
            super(base);
        }

        @Override
        public void onParsingFinished(int playerNum, byte[] bytes) {
            chunks.add(bytes);
        }
    }

    /** A WAV file of a 48 kHz stereo 16-bit tone. */
    static File wav(File dir, int seconds) throws Exception {
        int rate = 48000;
        // Four bytes per frame, two channels of 16-bit samples. A 6 s file holds 48000 * 4 * 6 =
        // 1,152,000 data bytes.
        int dataBytes = rate * 4 * seconds;
        // The 44-byte RIFF/WAVE header is followed by the samples. WAV fields are little-endian.
        ByteBuffer b = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8-byte header: the 36 remaining header
        // bytes plus the data.
        b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVE".getBytes());
        // fmt chunk: size 16, format 1 (PCM), 2 channels, the sample rate, a byte rate of 192000,
        // a block align of 4 and 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2).putInt(rate)
                .putInt(rate * 4).putShort((short) 4).putShort((short) 16);
        b.put("data".getBytes()).putInt(dataBytes);
        for (int i = 0; i < rate * seconds; i++) {
            // A 440 Hz sine at amplitude 8000 of the 32767 maximum. The same sample is written to
            // both channels.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            b.putShort(s).putShort(s);
        }
        File f = new File(dir, "tone.wav");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f;
    }

    /** Plays a 6 s tone through the factory until the siphon hands one chunk to the context. */
    static ExoPlayer playUntilChunk(ListeningContext context, CustomRenderersFactory factory) throws Exception {
        ExoPlayer player = new ExoPlayer.Builder(context, factory).build();
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(wav(context.getCacheDir(), 6))));
        player.prepare();
        player.play();
        // At most 3000 rounds, about 30 s of virtual time. The loop ends early on the first chunk
        // or on a player error.
        for (int i = 0; i < 3000 && context.chunks.isEmpty() && player.getPlayerError() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        PlaybackException error = player.getPlayerError();
        // The error's text becomes the failure message, so a failed playback shows its cause.
        assertNull(String.valueOf(error), error);
        // Exactly one chunk is expected. The check fails if a second arrived before the loop saw
        // the first.
        assertEquals(1, context.chunks.size());
        return player;
    }

    static void runUntil(ExoPlayer player, int state) throws InterruptedException {
        // Same loop as playUntilChunk, bounded at 2000 rounds. The loop ends when the wanted state
        // is reached or the player fails.
        for (int i = 0; i < 2000 && player.getPlaybackState() != state && player.getPlayerError() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    @Test
    public void playerBuiltThroughFactoryPlaysLocalFile() throws Exception {
        ListeningContext context = new ListeningContext(RuntimeEnvironment.getApplication());
        ExoPlayer player = new ExoPlayer.Builder(context, new CustomRenderersFactory(context, 0, false)).build();
        // long enough that a loaded machine can't play it to the end before the state is read
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(wav(context.getCacheDir(), 20))));
        player.prepare();
        player.play();
        // The state is read right after the loop, so a 20 s file keeps the player from reaching
        // the end first.
        runUntil(player, Player.STATE_READY);
        PlaybackException error = player.getPlayerError();
        assertNull(String.valueOf(error), error);
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        player.release();
    }

    @Test
    public void siphonHandsResampledChunksToContext() throws Exception {
        ListeningContext context = new ListeningContext(RuntimeEnvironment.getApplication());
        CustomRenderersFactory factory = new CustomRenderersFactory(context, 1, true);
        // the siphon's conversion thread starts with the FFmpeg renderer, which modes 1 and up add
        factory.rendererMode = 1;
        ExoPlayer player = playUntilChunk(context, factory);
        // 48 kHz stereo in, 8 kHz mono out: a twelfth of the gathered bytes
        assertEquals(factory.chunkBuffer.length / 12, context.chunks.get(0).length);
        player.release();
    }

    @Test
    public void siphonInTheDefaultModeHandsChunksToContext() throws Exception {
        // mode 0, as the app builds its siphoning player: no FFmpeg renderer
        ListeningContext context = new ListeningContext(RuntimeEnvironment.getApplication());
        // This test relies only on playUntilChunk's checks: no error and one chunk delivered.
        ExoPlayer player = playUntilChunk(context, new CustomRenderersFactory(context, 2, true));
        player.release();
    }
}
