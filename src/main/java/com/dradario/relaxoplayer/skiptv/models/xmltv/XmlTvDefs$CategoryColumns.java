package com.dradario.relaxoplayer.skiptv.models.xmltv;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Columns definition for category information within the XMLTV file.
 */
public final class XmlTvDefs$CategoryColumns implements BaseColumns {

    /**
     * delete in XMLTVProvider compares URIs with equals, so an added path segment or query string
     * will not match.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.dradario.relaxoplayer.skiptv.models.xmltv.provider.XMLTV/category");
}
