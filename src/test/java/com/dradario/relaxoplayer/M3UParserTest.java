/*
 * Checks M3UParser.parse against playlist files loaded from the /playlists test resources, and
 * against a temporary file that one test writes itself. Each test parses a stream and then checks
 * the item count and the fields of items picked by list index. Those index lookups mean the parsed
 * list must keep the order of the entries in the source.
 */
package com.dradario.relaxoplayer;

import static org.junit.Assert.assertEquals;

import com.dradario.relaxoplayer.skiptv.models.M3UItem;
import com.dradario.relaxoplayer.skiptv.models.M3UPlaylist;
import com.dradario.relaxoplayer.skiptv.utils.M3UParser;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

public class M3UParserTest {

    /**
     * Resolves a classpath resource through its URI. getResource returns null for a missing name,
     * so a misspelled playlist fails here with a NullPointerException rather than a file-not-found
     * error.
     */
    static File playlist(String name) throws Exception {
        return new File(M3UParserTest.class.getResource("/playlists/" + name).toURI());
    }

    @Test
    public void readsNameUrlGuideIdAndGroupOfEachChannel() throws Exception {
        M3UPlaylist list = M3UParser.parse(new FileInputStream(playlist("two-groups.m3u")));

        assertEquals(4, list.items.size());
        M3UItem first = list.items.get(0);
        assertEquals("1 News One", first.name);
        assertEquals("http://127.0.0.1:8089/news1.m3u8", first.url);
        assertEquals("news.one", first.tvgId);
        assertEquals("News", first.groupTitle);
        // Index 2 is the third entry of the file, read by position because items keep playlist
        // order.
        assertEquals("Films", list.items.get(2).groupTitle);
        // no group-title: the default group; no tvg-id: an empty id
        assertEquals("Misc Channel(s)", list.items.get(3).groupTitle);
        assertEquals("", list.items.get(3).tvgId);
    }

    @Test
    public void keepsAnEntryWithoutUrlUnderAnEmptyKeyAndANameWithAComma() throws Exception {
        M3UPlaylist list = M3UParser.parse(new FileInputStream(playlist("mistakes.m3u")));

        // All four entries come back, so an entry with no URL line is kept rather than dropped.
        // Its url reads as an empty string, not null.
        assertEquals(4, list.items.size());
        assertEquals("2 No Address", list.items.get(1).name);
        assertEquals("", list.items.get(1).url);
        assertEquals("lost.one", list.items.get(1).tvgId);
        assertEquals("3 Films Uncut", list.items.get(2).name);
        assertEquals("http://127.0.0.1:8089/films1.m3u8", list.items.get(2).url);
        assertEquals("4 Films Two", list.items.get(3).name);
    }

    @Test
    public void readsAPlaylistWithoutTheHeaderLine() throws Exception {
        // Written without the #EXTM3U first line, so the parser has to accept a playlist that
        // starts directly at #EXTINF.
        File file = File.createTempFile("no-header", ".m3u");
        java.nio.file.Files.write(file.toPath(), "#EXTINF:-1,News\nhttp://127.0.0.1:8089/news.m3u8\n".getBytes());

        M3UPlaylist list = M3UParser.parse(new FileInputStream(file));
        assertEquals(1, list.items.size());
        assertEquals("http://127.0.0.1:8089/news.m3u8", list.items.get(0).url);
    }
}
