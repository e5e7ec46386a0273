/*
 * Pairs a playlist name with its entries; both stay null until assigned.
 */
package com.dradario.relaxoplayer.skiptv.models;

import java.util.List;

public class M3UPlaylist {
    public String name;
    public List<M3UItem> items;
}
