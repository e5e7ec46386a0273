// Stand-in for com.arthenica.ffmpegkit.MediaInformationJsonParser (FFmpegKit; no registry serves it): a(json) is from(json).
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaInformationJsonParser {
    /**
     * Throws on malformed JSON, unlike FFmpegKit's from, which returns null.
     */
    public static MediaInformation a(String ffprobeJson) throws JSONException {
        JSONObject json = new JSONObject(ffprobeJson);
        List<StreamInformation> streams = new ArrayList<>();
        JSONArray array = json.optJSONArray("streams");
        for (int i = 0; array != null && i < array.length(); i++) {
            streams.add(new StreamInformation(array.getJSONObject(i)));
        }
        return new MediaInformation(json, streams);
    }
}
