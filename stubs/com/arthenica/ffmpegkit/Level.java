// Stand-in for com.arthenica.ffmpegkit.Level (FFmpegKit; no registry serves it): log levels of session logs.
package com.arthenica.ffmpegkit;

public enum Level {
    AV_LOG_STDERR,
    AV_LOG_ERROR,
    AV_LOG_INFO
}
