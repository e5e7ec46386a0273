package com.dradario.relaxoplayer.skiptv.models.xmltv;

import android.net.Uri;
import android.provider.BaseColumns;

public final class XmlTvDefs {

    /**
     * Columns definition for programme information within the XMLTV file.
     */
    public static final class ProgrammeColumns implements BaseColumns {

        /**
         * Must equal the "programme" path registered in the provider's UriMatcher, and delete matches
         * this exact Uri.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.dradario.relaxoplayer.skiptv.models.xmltv.provider.XMLTV/programme");
    }

    /**
     * Columns definition for channel information within the XMLTV file.
     */
    public static final class ChannelColumns implements BaseColumns {

        /**
         * Must equal the "channel" path registered in the provider's UriMatcher, and delete matches
         * this exact Uri.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.dradario.relaxoplayer.skiptv.models.xmltv.provider.XMLTV/channel");
    }

    /**
     * Columns definition for category information within the XMLTV file.
     */
    public static final class CategoryColumns implements BaseColumns {

        /**
         * delete in XMLTVProvider compares URIs with equals, so an added path segment or query string
         * will not match.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.dradario.relaxoplayer.skiptv.models.xmltv.provider.XMLTV/category");
    }
}
