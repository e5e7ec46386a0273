/*
 * Receives the result of one subtitle request started by SubtitleFetcher.fetchSubs. A 2xx response
 * adds the request's URI to the fetcher's shared found list, which is locked because callbacks run
 * on OkHttp threads. Both outcomes count the shared latch down once.
 */
package com.dradario.relaxoplayer;

import android.net.Uri;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class SubtitleFetcher$1 implements Callback {
    public final SubtitleFetcher fetcher;

    public SubtitleFetcher$1(SubtitleFetcher fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        fetcher.latch.countDown();
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        boolean success;
        Uri uri = Uri.parse(response.request().url().toString());
        Objects.toString(uri);
        int code = response.code();
        if (200 <= code && code < 300) {
            success = true;
        } else {
            success = false;
        }

        if (success) {
            // Several callbacks may add at the same moment, and ArrayList is not thread-safe.
            synchronized (fetcher.found) {
                fetcher.found.add(uri);
            }
        }

        response.close();
        fetcher.latch.countDown();
    }
}
