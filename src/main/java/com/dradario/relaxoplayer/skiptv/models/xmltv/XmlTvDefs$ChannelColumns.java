package com.dradario.relaxoplayer.skiptv.models.xmltv;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Columns definition for channel information within the XMLTV file.
 */
public final class XmlTvDefs$ChannelColumns implements BaseColumns {

    /**
     * Must equal the "channel" path registered in the provider's UriMatcher, and delete matches
     * this exact Uri.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.dradario.relaxoplayer.skiptv.models.xmltv.provider.XMLTV/channel");
}
