// Stand-in for com.arthenica.ffmpegkit.Log (FFmpegKit; no registry serves it): one log entry of a session; b_2 is its level, c its
// message.
package com.arthenica.ffmpegkit;

public class Log {
    public final long a;
    public final Level b_2;
    public final String c;

    public Log(long sessionId, Level level, String message) {
        this.a = sessionId;
        this.b_2 = level;
        this.c = message;
    }
}
