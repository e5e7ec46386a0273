package com.dradario.relaxoplayer.skiptv.models.xmltv;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.util.Xml;

import com.dradario.relaxoplayer.skiptv.utils.DownloadXmlTask;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

/**
 * Reads an XMLTV guide into the XMLTVProvider tables: each channel's id, display-name and icon,
 * each programme's start, stop (epoch ms), channel, title, desc and category.
 */
public class XMLTVParser {

    static final int PROGRESS_STEP = 100;

    /**
     * Replaces the stored guide with the one in the stream. Progress goes to the task, which may
     * cancel; quickDraw asks the task to cancel once more than 1000 programmes are stored.
     */
    public static void parse(ContentResolver resolver, InputStream is, DownloadXmlTask task, boolean quickDraw)
            throws XmlPullParserException, IOException {
        resolver.delete(XmlTvDefs.ProgrammeColumns.CONTENT_URI, null, null);
        resolver.delete(XmlTvDefs.ChannelColumns.CONTENT_URI, null, null);
        resolver.delete(XmlTvDefs.CategoryColumns.CONTENT_URI, null, null);

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, null);
        HashMap<String, Long> categoryIds = new HashMap<>();
        ContentValues values = null;
        int programmes = 0;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT && !task.cancelled) {
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (tag.equals("channel")) {
                    values = new ContentValues();
                    values.put("ch_id", parser.getAttributeValue(null, "id"));
                } else if (tag.equals("programme") && parser.getAttributeValue(null, "stop") != null) {
                    // The programme table needs a stop time, so a programme without one is skipped.
                    values = new ContentValues();
                    values.put("start", parseTime(parser.getAttributeValue(null, "start")));
                    values.put("stop", parseTime(parser.getAttributeValue(null, "stop")));
                    values.put("ch_id", parser.getAttributeValue(null, "channel"));
                } else if (values != null && tag.equals("display-name") && !values.containsKey("name")) {
                    values.put("name", parser.nextText());
                } else if (values != null && tag.equals("icon") && !values.containsKey("start")) {
                    values.put("icon", parser.getAttributeValue(null, "src"));
                } else if (values != null && (tag.equals("title") || tag.equals("desc")) && !values.containsKey(tag)) {
                    values.put(tag, parser.nextText());
                } else if (values != null && tag.equals("category") && !values.containsKey("cat_id")) {
                    String category = parser.nextText();
                    Long id = categoryIds.get(category);
                    if (id == null) {
                        ContentValues cat = new ContentValues();
                        cat.put("title", category);
                        id = ContentUris.parseId(resolver.insert(XmlTvDefs.CategoryColumns.CONTENT_URI, cat));
                        categoryIds.put(category, id);
                    }
                    values.put("cat_id", id);
                }
            } else if (event == XmlPullParser.END_TAG && values != null) {
                if (tag.equals("channel")) {
                    resolver.insert(XmlTvDefs.ChannelColumns.CONTENT_URI, values);
                    values = null;
                } else if (tag.equals("programme")) {
                    resolver.insert(XmlTvDefs.ProgrammeColumns.CONTENT_URI, values);
                    values = null;
                    programmes++;
                    if (programmes % PROGRESS_STEP == 0) {
                        task.updateProgress(programmes, Math.max(programmes, 1000), programmes == PROGRESS_STEP, quickDraw);
                    }
                }
            }
            event = parser.next();
        }
        Timber.d("xmltv programmes stored: " + programmes + ", cancelled: " + task.cancelled);
    }

    /**
     * XMLTV times are "yyyyMMddHHmmss +zzzz"; without an offset they are UTC.
     */
    static long parseTime(String time) {
        try {
            if (time.trim().length() > 14) {
                return new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).parse(time.trim()).getTime();
            }
            SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            return utc.parse(time.trim()).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad xmltv time: " + time, e);
        }
    }
}
