/*
 * Turns an M3U playlist read from a stream into an M3UPlaylist. The whole text is read at once and
 * split on each #EXTINF: tag. Each piece holding a comma becomes an M3UItem, with group, tvg id,
 * name and URL taken from fixed string positions. The header piece, the one containing #EXTM3U,
 * only sets the playlist name, and pieces without a comma are dropped. The private attrValue
 * helper extracts the group title value.
 */
package com.dradario.relaxoplayer.skiptv.utils;

import com.dradario.relaxoplayer.skiptv.models.M3UItem;
import com.dradario.relaxoplayer.skiptv.models.M3UPlaylist;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;

import timber.log.Timber;

public class M3UParser {

    /**
     * Items keep file order. With empty input the text is empty and the split yields one empty
     * piece, so the result has no items and no assigned name.
     */
    public static M3UPlaylist parse(FileInputStream is) throws FileNotFoundException {
        M3UPlaylist list = new M3UPlaylist();
        ArrayList<M3UItem> channelList = new ArrayList<M3UItem>();

        // an empty stream throws NoSuchElementException, leaving the playlist text empty
        Scanner scanner = new Scanner(is);
        String fullPlaylist = "";
        try {
            // \A matches only at the start of the input, so the single token is the whole stream.
            fullPlaylist = scanner.useDelimiter("\\A").next();
        } catch (NoSuchElementException e) { /* No line found */ }

        // Text before the first #EXTINF: becomes the first piece, normally the #EXTM3U header.
        String[] entries = fullPlaylist.split("#EXTINF:");
        int numChansM3u = 0;
        for (int i = 0; i < entries.length; i++) {
            String content = entries[i];
            if (!content.contains("#EXTM3U")) {
                // Only entries with a comma are kept: attributes, then name and URL. Commas after
                // the first one are removed from the name; the URL keeps its own.
                if (content.contains(",")) {
                    M3UItem chan = new M3UItem();
                    String channelPack;
                    if (content.split(",").length > 2 ) {
                        int nameEnd = content.indexOf("\n", content.indexOf(",")) < 0 ? content.length() : content.indexOf("\n", content.indexOf(","));
                        channelPack = content.substring(0, content.indexOf(",") + 1)
                                + content.substring(content.indexOf(",") + 1, nameEnd).replace(",", "") + content.substring(nameEnd);
                    } else {
                        channelPack = content;
                    }
                    String tvgLogo = channelPack.split(",")[0].contains("tvg-logo") ?
                            channelPack.split(",")[0].substring(0, channelPack.split(",")[0].
                                    toLowerCase().indexOf("tvg-logo".toLowerCase())).
                                    replace(":", "").replace("\n", "").toString() : "";
                    String tvgUrl = channelPack.split(",")[0].contains("tvg-logo") ?
                            channelPack.split(",")[0].substring(channelPack.split(",")[0].
                                    toLowerCase().indexOf("tvg-logo".toLowerCase()) + 8).replace("=", "")
                                    .replace("\"", "").replace("\n", "").split(" ")[0] : "";


                    // The offset 11 is the length of "group-title". The quoted (or space-ended)
                    // value after it in the attribute part becomes the group.
                    chan.groupTitle = channelPack.split(",")[0].contains("group-title") ?
                            attrValue(channelPack.split(",")[0].substring(channelPack.split(",")[0].
                                    toLowerCase().indexOf("group-title".toLowerCase()) + 11)) : "Misc Channel(s)";
                    // a channel without group-title goes to Misc Channel(s)
                    String channelNumber = channelPack.split(",")[0].contains("tvg-chno") ?
                            channelPack.split(",")[0].substring(channelPack.split(",")[0].
                                    toLowerCase().indexOf("tvg-chno".toLowerCase()) + 8).replace("=", "")
                                    .replace("\"", "").replace("\n", "") : "";
                    channelNumber.getClass();


                    // The id is the first quoted text after tvg-ID: tvg-id="bbc1.uk"
                    // group-title=... loses its = and splits on quotes to give bbc1.uk. An empty
                    // quoted id leaves tvgId unassigned.
                    if (channelPack.split(",")[0].toLowerCase().contains("tvg-ID".toLowerCase())) {
                        String tvgid = channelPack.split(",")[0].substring(channelPack.split(",")[0].
                                toLowerCase().indexOf("tvg-ID".toLowerCase()) + 6).replace("=", "")
                                .replace("\n", "").split("\"")[1];
                        if (!tvgid.isEmpty()) {
                            chan.tvgId = tvgid;
                        }
                    }else {
                        chan.tvgId = "";
                    }
                    // Counts kept items for the log only.
                    numChansM3u++;
                    // The name is the second comma part up to its line break, with carriage
                    // returns removed so that CRLF files give clean names.
                    String channelName = channelPack.split(",")[1].substring(0, channelPack.split(",")[1].indexOf("\n")).replace("\n", "").replace("\r", "");
                    String channelUrl = channelPack.substring(channelPack.indexOf(",") + 1 + channelPack.split(",")[1].indexOf("\n")).replace("\n", "").replace("\r", "");


                    chan.name = channelName;
                    chan.url = channelUrl;
                    channelList.add(chan);
                }

            }else {
                if (content.contains("#PLAYLIST")) { //name of list
                    String listName = entries[i].substring(7, entries[i].indexOf("#PLAYLIST"));
                    // Takes everything after the nine-character #PLAYLIST tag, up to the next
                    // #EXTINF:, with colons removed and line breaks kept, so #PLAYLIST:My List
                    // gives My List followed by any text that comes after it.
                    listName = content.substring(content.indexOf("#PLAYLIST") + 9).replace(":", "");
                    list.name = listName;
                }else {
                    // A header without #PLAYLIST gets this default name.
                    list.name = "Noname Playlist";
                }
            }
        }
        Timber.d("numChansM3u: " + numChansM3u);
        list.items = channelList;
        return list;
    }

    /**
     * Takes text that starts just after an attribute name and drops line breaks, surrounding
     * spaces and one leading =. It then returns the quoted value, the rest if the quote never
     * closes, or else the text up to the first space: ="Sports" tvg-logo=x gives Sports, =Kids x
     * gives Kids.
     */
    private static String attrValue(String s) {
        s = s.replace("\n", "").replace("\r", "").trim();
        if (s.startsWith("=")) {
            s = s.substring(1).trim();
        }
        if (s.startsWith("\"")) {
            int end = s.indexOf('"', 1);
            return end < 0 ? s.substring(1) : s.substring(1, end);
        }
        int sp = s.indexOf(' ');
        return sp < 0 ? s : s.substring(0, sp);
    }
}
