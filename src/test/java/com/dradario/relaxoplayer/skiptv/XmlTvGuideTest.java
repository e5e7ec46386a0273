/*
 * Tests DownloadXmlTask and XMLTVParser by reading back, through a ContentResolver, the programme,
 * channel and category tables named in XmlTvDefs. The tests cover a full gzipped download from
 * GuideServer, offset handling in guide times, a programme without a stop, the quickDraw cut-off
 * and a download broken mid-stream. The parser tests call XMLTVParser.parse directly with a
 * DownloadXmlTask that has no waypoint service. The download tests run the task and block on get,
 * then idle the main looper before reading settings.
 */
package com.dradario.relaxoplayer.skiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dradario.relaxoplayer.PlayerActivity;
import com.dradario.relaxoplayer.actors.WaypointManagerService;
import com.dradario.relaxoplayer.skiptv.manager.PlaylistListManagerImpl;

import com.dradario.relaxoplayer.skiptv.models.xmltv.XMLTVParser;
import com.dradario.relaxoplayer.skiptv.models.xmltv.XmlTvDefs;
import com.dradario.relaxoplayer.skiptv.utils.DownloadXmlTask;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlTvGuideTest {

    /**
     * Queries the programme table for one column, filtered by sql and its args and ordered by
     * start ascending. Rows come back as strings. A null sql returns every row. The cursor is
     * closed by try-with-resources.
     */
    static List<String> column(ContentResolver resolver, String sql, String column, String... args) {
        List<String> out = new ArrayList<>();
        try (Cursor c = resolver.query(XmlTvDefs.ProgrammeColumns.CONTENT_URI, new String[]{column}, sql, args, "start ASC")) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    @Test
    public void downloadsTheGzippedGuideIntoTheProviderTables() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentResolver resolver = activity.getContentResolver();
        PlaylistListManagerImpl manager = new PlaylistListManagerImpl(activity);
        // The listener wraps a PlayerActivity that is built but not set up.
        WaypointManagerService waypoints = new WaypointManagerService(new PlayerActivity.MovementButtonListener(Robolectric.buildActivity(PlayerActivity.class).get()), manager);
        try (GuideServer server = new GuideServer("/guides/around-now.xml", "/guide.xml.gz")) {
            DownloadXmlTask task = new DownloadXmlTask(activity, waypoints, false);
            task.execute(server.url("/guide.xml.gz"));
            // get blocks the test thread for up to 20 s until the background work returns.
            assertEquals(Boolean.TRUE, task.get(20, TimeUnit.SECONDS));
            // Runs work posted to the main looper, such as the task's completion step, before the
            // settings are read.
            shadowOf(Looper.getMainLooper()).idle();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            assertTrue(prefs.getBoolean("epg_loaded", false));
            assertEquals(server.url("/guide.xml.gz"), prefs.getString("last_guide", null));
            // Anything above 1 shows the refresh time was written, since the default is -1.
            assertTrue(prefs.getLong("last_guide_refreshed", -1) > 1);
            // the programme for a channel the guide does not list is stored like the others
            assertEquals(List.of("Morning Report", "Weather Hour"), column(resolver, "`ch_id` = ?", "title", "news.one"));
            assertEquals(List.of("Nobody Watches"), column(resolver, "`ch_id` = ?", "title", "ghost.channel"));
            // Start times are stored as epoch milliseconds. This programme's placeholder resolves
            // to 30 minutes before the server's minute.
            assertEquals(List.of(String.valueOf(server.now - 30 * 60_000L)),
                    column(resolver, "`title` = ?", "start", "Morning Report"));
            try (Cursor c = resolver.query(XmlTvDefs.ChannelColumns.CONTENT_URI, new String[]{"ch_id", "name", "icon"}, "`ch_id` = ?", new String[]{"news.one"}, "name ASC")) {
                assertTrue(c.moveToNext());
                assertEquals("News One", c.getString(1));
                assertEquals("http://127.0.0.1/news1.png", c.getString(2));
            }
            try (Cursor c = resolver.query(XmlTvDefs.CategoryColumns.CONTENT_URI, new String[]{"title"}, null, null, null)) {
                // Exactly three category rows are expected from this guide.
                assertEquals(3, c.getCount());
            }
        }
    }

    @Test
    public void guideTimesWithAndWithoutOffsetBecomeUtcEpochMillis() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentResolver resolver = activity.getContentResolver();
        try (InputStream in = getClass().getResourceAsStream("/guides/time-zones.xml")) {
            XMLTVParser.parse(resolver, in, new DownloadXmlTask(activity, null, false), false);
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // 10:00 UTC on the guide's date, as epoch milliseconds. The times below are offsets from
        // it.
        long tenUtc = utc.parse("2024-03-01 10:00").getTime();

        // Both programmes, one written with an offset and one without, are expected at the same
        // UTC instant.
        assertEquals(List.of("Sydney Evening", "No Offset"),
                column(resolver, "`start` = ?", "title", String.valueOf(tenUtc)));
        assertEquals(List.of(String.valueOf(tenUtc + 90 * 60_000L)),
                column(resolver, "`title` = ?", "stop", "Sydney Evening"));
        assertEquals(List.of(String.valueOf(tenUtc + 30 * 60_000L)),
                column(resolver, "`title` = ?", "start", "New York Dawn"));
    }

    @Test
    public void aProgrammeWithoutStopLeavesTheRestOfTheGuide() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentResolver resolver = activity.getContentResolver();
        // The first programme has a start but no stop. The second is complete.
        String guide = "<tv><programme start=\"20240301100000 +0000\" channel=\"c\"><title>Open End</title></programme>"
                + "<programme start=\"20240301110000 +0000\" stop=\"20240301113000 +0000\" channel=\"c\"><title>Later</title></programme></tv>";
        XMLTVParser.parse(resolver, new ByteArrayInputStream(guide.getBytes()), new DownloadXmlTask(activity, null, false), false);

        // Only the complete programme is stored. Parsing goes on past the incomplete one.
        assertEquals(List.of("Later"), column(resolver, null, "title"));
    }

    @Test
    public void quickDrawStopsTheParseOnceMoreThanAThousandProgrammesAreStored() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentResolver resolver = activity.getContentResolver();
        StringBuilder guide = new StringBuilder("<tv>");
        // 1500 programmes on distinct channels c0 to c1499.
        for (int i = 0; i < 1500; i++) {
            guide.append("<programme start=\"20240301100000 +0000\" stop=\"20240301103000 +0000\" channel=\"c")
                    .append(i).append("\"><title>t</title></programme>");
        }
        // quickDraw is on in both the task and the parse call.
        DownloadXmlTask task = new DownloadXmlTask(activity, null, true);
        XMLTVParser.parse(resolver, new ByteArrayInputStream(guide.append("</tv>").toString().getBytes()), task, true);

        assertTrue(task.cancelled);
        // Exactly 1100 rows are stored: more than 1000 are written before the stop takes effect,
        // and the rest of the 1500 are not.
        assertEquals(1100, column(resolver, null, "title").size());
    }

    @Test
    public void aDownloadCutShortFailsAndKeepsTheStoredGuide() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentResolver resolver = activity.getContentResolver();
        String guide = "<tv><programme start=\"20240301110000 +0000\" stop=\"20240301113000 +0000\" channel=\"c\"><title>Kept</title></programme></tv>";
        // Stores one programme first, to check later that the failed download leaves it.
        XMLTVParser.parse(resolver, new ByteArrayInputStream(guide.getBytes()), new DownloadXmlTask(activity, null, false), false);
        // the next guide's connection breaks halfway through
        byte[] next = GuideServer.gzip(guide.replace("Kept", "New"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/guide.xml.gz", exchange -> {
            // Length 0 gives a chunked response. The handler writes half of the gzip bytes, then
            // throws, so the response ends partway through.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(next, 0, next.length / 2);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        server.start();
        WaypointManagerService waypoints = new WaypointManagerService(new PlayerActivity.MovementButtonListener(Robolectric.buildActivity(PlayerActivity.class).get()), new PlaylistListManagerImpl(activity));
        DownloadXmlTask task = new DownloadXmlTask(activity, waypoints, false);
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/guide.xml.gz");
        // The download's result, read after its background work ends.
        Boolean result = task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);

        assertEquals(Boolean.FALSE, result);
        assertEquals(List.of("Kept"), column(resolver, null, "title"));
        // The default here is true, so false shows the flag was written as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("epg_loaded", true));
    }
}
