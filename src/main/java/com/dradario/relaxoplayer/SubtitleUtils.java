package com.dradario.relaxoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;

import java.util.Locale;

/**
 * Builds the side-loaded subtitle track of a media item from a subtitle file's URI.
 */
public final class SubtitleUtils {

    /**
     * The MIME type follows the file extension (srt, vtt, ass/ssa, ttml/dfxp/xml); selected marks
     * the track as the default one to show.
     */
    public static MediaItem.SubtitleConfiguration buildSubtitleConfiguration(Context context, Uri uri, String language, boolean selected) {
        MediaItem.SubtitleConfiguration.Builder builder = new MediaItem.SubtitleConfiguration.Builder(uri)
                .setMimeType(getSubtitleMime(uri))
                .setLanguage(language);
        if (selected) {
            builder.setSelectionFlags(C.SELECTION_FLAG_DEFAULT);
        }
        return builder.build();
    }

    public static String getSubtitleMime(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        if (path.endsWith(".ssa") || path.endsWith(".ass")) {
            return MimeTypes.TEXT_SSA;
        } else if (path.endsWith(".vtt")) {
            return MimeTypes.TEXT_VTT;
        } else if (path.endsWith(".ttml") || path.endsWith(".xml") || path.endsWith(".dfxp")) {
            return MimeTypes.APPLICATION_TTML;
        }
        return MimeTypes.APPLICATION_SUBRIP;
    }
}
