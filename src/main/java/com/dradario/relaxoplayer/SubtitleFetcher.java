package com.dradario.relaxoplayer;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

// Checks candidate subtitle URIs and collects the ones that respond successfully.
class SubtitleFetcher {
    public final ArrayList<Uri> found;
    public final List<Uri> uris;
    public PlayerActivity activity;
    public Uri uri;
    /**
     * Counted down once per candidate request, whether it fails or gets any response, so a waiter
     * is always released.
     */
    public CountDownLatch latch;

    public SubtitleFetcher(PlayerActivity activity, ArrayList<Uri> uris) {
        this.activity = activity;
        this.uris = uris;
        found = new ArrayList<>();
    }

}
