/*
 * Holds one playlist entry as plain mutable fields that stay null until assigned.
 */
package com.dradario.relaxoplayer.skiptv.models;

public class M3UItem {
    public String title;
    public String name;
    public String tvgId;
    public String url;
    public String logo;
    public String groupTitle;
}
