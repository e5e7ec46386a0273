/*
 * Lazily created process-wide instance holding a raw map of feed tasks and a raw set of pending
 * feeds.
 */
package com.dradario.relaxoplayer.utils;

import androidx.media3.common.util.UnstableApi;

import java.util.HashMap;
import java.util.HashSet;

@UnstableApi
public class RetrieveFeedTaskManager {

    public static RetrieveFeedTaskManager mInstance;

    public HashMap feedTasks = new HashMap<>();
    public HashSet pendingFeeds = new HashSet<>();

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized RetrieveFeedTaskManager getInstance() {
        if (mInstance == null) {
            mInstance = new RetrieveFeedTaskManager();
        }
        return mInstance;
    }

}
