// Stand-in for com.arthenica.ffmpegkit.ReturnCode (FFmpegKit; no registry serves it): an ffprobe exit code.
package com.arthenica.ffmpegkit;

public class ReturnCode {
    public final int value;

    public ReturnCode(int value) {
        this.value = value;
    }
}
