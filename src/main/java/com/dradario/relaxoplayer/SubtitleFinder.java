package com.dradario.relaxoplayer;

import android.net.Uri;

import java.util.ArrayList;

public class SubtitleFinder {
    public final ArrayList<Uri> found;
    public PlayerActivity activity;
    public String basePath;
    public Uri uri;

    public SubtitleFinder(PlayerActivity activity, Uri uri) {
        this.activity = activity;
        String path = uri.getPath();
        basePath = path;
        // Everything after the last dot is dropped, e.g. /v/movie.mkv gives /v/movie; without a
        // dot the path stays whole.
        if (path.lastIndexOf('.') >= 0) {
            basePath = path.substring(0, path.lastIndexOf('.')); // remove extention, base will be used for subtitle files
        }
        this.uri = uri;
        found = new ArrayList<>();

    }

    public final Uri buildSubtitleUri(String ext) {
        String subPath = this.basePath + "." + ext;
        // Only the path changes; scheme, authority and query come from the video URI.
        return uri.buildUpon().path(subPath).build();
    }

    /** A video served over HTTP: each subtitle file SubtitleUtils reads beside it is asked for off the UI thread. */
    public final void start() {
        if (!uri.toString().startsWith("http")) {
            return;
        }
        for (String ext : new String[]{"srt", "ssa", "ass", "vtt", "ttml", "dfxp", "xml"}) {
            found.add(buildSubtitleUri(ext));
        }
        new Thread(new ActionRunnable(3, new SubtitleFetcher(activity, found))).start();
    }

}
