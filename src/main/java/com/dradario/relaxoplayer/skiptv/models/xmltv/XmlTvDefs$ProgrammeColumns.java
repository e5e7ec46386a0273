package com.dradario.relaxoplayer.skiptv.models.xmltv;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Columns definition for programme information within the XMLTV file.
 */
public final class XmlTvDefs$ProgrammeColumns implements BaseColumns {

    /**
     * Must equal the "programme" path registered in the provider's UriMatcher, and delete matches
     * this exact Uri.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.dradario.relaxoplayer.skiptv.models.xmltv.provider.XMLTV/programme");
}
