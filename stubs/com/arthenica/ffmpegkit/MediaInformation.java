// Stand-in for com.arthenica.ffmpegkit.MediaInformation (FFmpegKit; no registry serves it): ffprobe's JSON; field a holds the
// streams (getStreams()).
package com.arthenica.ffmpegkit;

import java.util.List;

import org.json.JSONObject;

public class MediaInformation {
    public final JSONObject json;
    public final List<StreamInformation> a;

    public MediaInformation(JSONObject json, List<StreamInformation> streams) {
        this.json = json;
        this.a = streams;
    }
}
