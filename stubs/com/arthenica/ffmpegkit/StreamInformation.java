// Stand-in for com.arthenica.ffmpegkit.StreamInformation (FFmpegKit; no registry serves it): one stream of ffprobe's JSON; a(key)
// is getStringProperty.
package com.arthenica.ffmpegkit;

import org.json.JSONObject;

public class StreamInformation {
    public final JSONObject json;

    public StreamInformation(JSONObject json) {
        this.json = json;
    }

    public String a(String key) {
        return json.has(key) ? json.optString(key) : null;
    }
}
