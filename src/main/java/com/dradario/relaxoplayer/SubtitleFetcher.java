package com.dradario.relaxoplayer;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;
import okhttp3.Request;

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

    /**
     * Requests every candidate at once and waits until each has answered or failed; the first one
     * found becomes the subtitle of the playing item, on the UI thread.
     */
    public final void fetchSubs() {
        latch = new CountDownLatch(uris.size());
        OkHttpClient client = new OkHttpClient();
        for (Uri candidate : uris) {
            client.newCall(new Request.Builder().url(candidate.toString()).build()).enqueue(new SubtitleFetcher$1(this));
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        if (!found.isEmpty()) {
            activity.runOnUiThread(new AsyncResultRunnable(0, this, found.get(0)));
        }
    }
}
