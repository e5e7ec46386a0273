// Stand-in for com.arthenica.ffmpegkit.SessionState (FFmpegKit; no registry serves it).
package com.arthenica.ffmpegkit;

public enum SessionState {
    CREATED,
    RUNNING,
    FAILED,
    COMPLETED
}
