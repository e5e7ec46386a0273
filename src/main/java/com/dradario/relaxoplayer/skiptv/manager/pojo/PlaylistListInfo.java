/*
 * Holds playlist data as public, mutable collections that all start empty, with getters that
 * return the live objects rather than copies. A change made through any getter or field is
 * therefore seen by every holder of the same instance. Several getters under other names return a
 * map that another getter already exposes, so both names read and write one object. The class does
 * no parsing or checking and has no locking.
 */
package com.dradario.relaxoplayer.skiptv.manager.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlaylistListInfo {
    public ArrayList<String> channelNames = new ArrayList<>();
    public ArrayList<String> channelUrls = new ArrayList<>();
    public ArrayList<String> channelLogos = new ArrayList<>();
    public ArrayList<String> channelGroups = new ArrayList<>();
    /**
     * This is a raw type, so the compiler accepts elements of any type here and readers must cast
     * what they take out.
     */
    public ArrayList channelIds = new ArrayList<>();
    public HashMap<String, List<String>> groupChannels = new HashMap<>();
    public HashMap<String, List<String>> groupLists = new HashMap<>();
    public HashMap<String, String> tvgIds = new HashMap<>();
    public HashMap<String, String> tvgNames = new HashMap<>();
    public HashMap<String, String> tvgLogos = new HashMap<>();
    public HashMap<String, Integer> channelNumbers = new HashMap<>();
    public HashMap<String, Integer> channelPositions = new HashMap<>();
    public HashMap<String, Integer> channelOrders = new HashMap<>();
    public HashMap<String, Integer> groupCounts = new HashMap<>();
    public HashMap<String, Boolean> favorites = new HashMap<>();
    public HashMap<String, String> headers = new HashMap<>();
    public HashMap<String, String> userAgents = new HashMap<>();
    public HashMap<String, String> referrers = new HashMap<>();
    public HashMap<String, String> origins = new HashMap<>();
    public HashMap<String, Integer> bitrates = new HashMap<>();
    public HashMap<String, Integer> frameRates = new HashMap<>();
    public HashMap<String, Integer> durations = new HashMap<>();
    public HashMap<String, Long> timestamps = new HashMap<>();
    public HashMap<String, String> extras = new HashMap<>();
    public ArrayList<String> suggestions = new ArrayList<>();

    public final HashMap<String, String> getExtras() {
        return extras;
    }

    public final HashMap<String, String> getUserAgents() {
        return userAgents;
    }

    public final HashMap<String, Integer> getBitrates() {
        return bitrates;
    }

    public final HashMap<String, Integer> getDurations() {
        return durations;
    }

    public final HashMap<String, Long> getTimestamps() {
        return timestamps;
    }

    public final HashMap<String, Integer> getFrameRates() {
        return frameRates;
    }

    public final HashMap<String, String> getHeaders() {
        return headers;
    }

    public final HashMap<String, String> getTvgIds() {
        return tvgIds;
    }

    public final HashMap<String, String> getTvgNames() {
        return tvgNames;
    }

    public final ArrayList<String> getNames() {
        return channelNames;
    }

    public final ArrayList<String> getUrls() {
        return channelUrls;
    }

    /** The key recents are stamped under: a channel's guide id, as the channel lists resolve it. */
    public final HashMap<String, String> getUrlToName() {
        // This is the same map object as getExtras, so an entry stored under either name appears
        // under both.
        return extras;
    }

    public final HashMap<String, String> getPlaylistNames() {
        // This is the same map object as getTvgNames.
        return tvgNames;
    }

    public final HashMap<String, String> getNextTitles() {
        // This is the same map object as getUserAgents, so a put here changes the user-agent
        // entries.
        return userAgents;
    }

    public final HashMap<String, Long> getStartTimes() {
        // This is the same map object as getTimestamps.
        return timestamps;
    }
}
