package com.dradario.relaxoplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class SSRCTest {

    /** One second of a stereo 16-bit little-endian tone, the same on both channels. */
    private static byte[] tone(int rate, double hz, int amplitude) {
        ByteBuffer pcm = ByteBuffer.allocate(rate * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < rate; i++) {
            short s = (short) Math.round(amplitude * Math.sin(2 * Math.PI * hz * i / rate));
            pcm.putShort(s).putShort(s);
        }
        return pcm.array();
    }

    private static short[] convert(int rate, byte[] pcm) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new SSRC(rate, pcm.length, new DataInputStream(new ByteArrayInputStream(pcm)), new DataOutputStream(bytes));
        ByteBuffer out = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[out.remaining() / 2];
        out.asShortBuffer().get(samples);
        return samples;
    }

    /** Root mean square away from the edges, where the filter runs out of input. */
    private static double rms(short[] s) {
        double sum = 0;
        int from = s.length / 10, to = s.length - s.length / 10;
        for (int i = from; i < to; i++) {
            sum += (double) s[i] * s[i];
        }
        return Math.sqrt(sum / (to - from));
    }

    @Test
    public void keepsToneBelowNewNyquistAndDropsToneAboveIt() throws Exception {
        short[] pass = convert(48000, tone(48000, 1000, 10000));
        assertEquals(SSRC.DEST_RATE, pass.length);
        assertEquals(10000 / Math.sqrt(2), rms(pass), 150);

        // 6 kHz would fold back to 2 kHz at 8 kHz; the low-pass removes it first.
        short[] stop = convert(48000, tone(48000, 6000, 10000));
        assertTrue("aliased rms " + rms(stop), rms(stop) < 20);
    }
}
