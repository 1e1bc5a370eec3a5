package com.lanleno.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class PlaylistParserTest {
    @Test public void m3uEntriesCarryTheirAttributesHeadersAndResolvedAddresses() throws Exception {
        PlaylistParser.Result result = PlaylistParser.parse("#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"news.uk\" tvg-logo=\"https://img.test/n.png\" group-title=\"News\",News 24\n"
                + "#EXTVLCOPT:http-user-agent=Box/2\n"
                + "#EXTHTTP:{\"cookie\":\"s=1\"}\n"
                + "live/news.m3u8|Referer=https://ref.test/\n"
                + "#EXTINF:-1,Pilot\n#EXTGRP:Drama\n"
                + "https://cdn.test/series/u/p/9.mkv\n"
                + "#EXTINF:-1,Again\nhttps://cdn.test/list/live/news.m3u8\n"
                + "#EXTINF:-1,Radio\nudp://239.0.0.1:1234\n", "https://cdn.test/list/get.m3u");
        assertEquals(2, result.items.size());
        assertEquals(2, result.skipped);
        StreamItem news = result.items.get(0);
        assertEquals("https://cdn.test/list/live/news.m3u8", news.url);
        assertEquals("News 24|News|news.uk|https://img.test/n.png|Live|" + StreamFormat.HLS,
                news.name + "|" + news.group + "|" + news.tvgId + "|" + news.artwork + "|" + news.kind
                        + "|" + news.mimeType);
        assertEquals("Box/2|s=1|https://ref.test/", news.userAgent + "|" + news.cookie + "|" + news.referer);
        StreamItem pilot = result.items.get(1);
        // The headers belonged to the entry before.
        assertEquals("Pilot|Drama|Series||", pilot.name + "|" + pilot.group + "|" + pilot.kind + "|"
                + pilot.userAgent + "|" + pilot.cookie);
    }

    @Test public void extinfNameFallbacksAndHeaderSpellingsFollowTheParsersRules() throws Exception {
        PlaylistParser.Result result = PlaylistParser.parse("\uFEFF#EXTM3U\n"
                + "#EXTINF:-1 tvg-name=\"Fallback\" group-title=\"A, B\",\n"
                + "#EXTVLCOPT:http-user-agent=Old\n#EXTVLCOPT:http-referrer=https://r.test/\n"
                + "#EXTVLCOPT:http-origin=https://o.test\n#EXTHTTP:{broken\n"
                + "https://a.test/1.ts|User-Agent=UA+1\n"
                + "#EXTINF:-1,\nHTTPS://a.test/2\n", "");
        StreamItem first = result.items.get(0);
        // The comma inside the quoted group is no name separator; the address suffix wins over the options.
        assertEquals("Fallback|A, B|UA+1|https://r.test/|https://o.test",
                first.name + "|" + first.group + "|" + first.userAgent + "|" + first.referer + "|" + first.origin);
        StreamItem second = result.items.get(1);
        assertEquals("https://a.test/2|https://a.test/2|Uncategorised",
                second.name + "|" + second.url + "|" + second.group);
    }

    @Test public void plsHeaderlessAndManifestBodiesAreRead() throws Exception {
        PlaylistParser.Result pls = PlaylistParser.parse("[playlist]\nFile2=b.mp4\nTitle2=Second\n"
                + "File1=https://radio.test/a.aac\nTitle1=First\nNumberOfEntries=2\n", "https://radio.test/x/list.pls");
        assertEquals("First https://radio.test/a.aac|Second https://radio.test/x/b.mp4 Movies",
                pls.items.get(0).name + " " + pls.items.get(0).url + "|" + pls.items.get(1).name + " "
                        + pls.items.get(1).url + " " + pls.items.get(1).kind);
        PlaylistParser.Result hls = PlaylistParser.parse("#EXTM3U\n#EXT-X-VERSION:3\n#EXTINF:6,\nseg1.ts\n",
                "https://cdn.test/live/index");
        assertEquals(1, hls.items.size());
        assertEquals("https://cdn.test/live/index " + StreamFormat.HLS,
                hls.items.get(0).url + " " + hls.items.get(0).mimeType);
        assertEquals(2, PlaylistParser.parse("https://a.test/x.ts\nhttps://a.test/y.ts\n", "").items.size());
    }

    @Test public void bodiesThatAreNoPlaylistAndEntriesWithoutABaseAreRefused() throws Exception {
        assertThrows(IOException.class, () -> PlaylistParser.parse("<html><body>Login</body></html>", "https://a.test/"));
        assertThrows(IOException.class, () -> PlaylistParser.parse("  \n", ""));
        assertTrue(assertThrows(IOException.class, () -> PlaylistParser.parse("#EXTM3U\n#EXT-X-TARGETDURATION:4\n", ""))
                .getMessage().contains("by its web address"));
        PlaylistParser.Result file = PlaylistParser.parse("#EXTM3U\n#EXTINF:-1,Local\nlocal.ts\n"
                + "#EXTINF:-1,Web\nhttps://a.test/web.ts\n", "");
        assertEquals(1, file.items.size());
        assertEquals(1, file.skipped);
        assertThrows(IOException.class, () -> PlaylistParser.parse("#EXTM3U\n#EXTINF:-1,Local\nlocal.ts\n", ""));
    }

    @Test public void onlyWellFormedWebAddressesPassTheGate() {
        assertEquals("https://h.test/p?q=1", PlaylistParser.safeHttp("  https://h.test/p?q=1 "));
        for (String refused : new String[] {null, "ftp://h.test/a", "https://", "http://h.test/a b",
                "rtsp://h.test/s"}) {
            assertEquals(String.valueOf(refused), "", PlaylistParser.safeHttp(refused));
        }
        assertEquals("A B C", PlaylistParser.clean("  A\n\tB \u0007 C  "));
        assertEquals("", PlaylistParser.clean(null));
    }

    @Test public void streamsAndDirectEntriesTakeTheirKindHeadersAndFormat() throws Exception {
        StreamItem item = PlaylistParser.stream("rtsp://cam.test/feed|User-Agent=Cam%201", "", "Cam", "", "", "img.png");
        assertEquals("rtsp://cam.test/feed|Cam 1|Live|", item.url + "|" + item.userAgent + "|" + item.kind + "|" + item.artwork);
        assertEquals("Movies", PlaylistParser.stream("https://v.test/movie/u/p/1.ts", "", "", "", "", "").kind);
        assertNull(PlaylistParser.stream("file:///sdcard/a.mp4", "", "", "", "", ""));
        StreamItem chosen = PlaylistParser.direct("https://v.test/play", "Mine", StreamFormat.DASH).items.get(0);
        assertEquals("Mine " + StreamFormat.DASH, chosen.name + " " + chosen.mimeType);
        assertEquals(StreamFormat.HLS, PlaylistParser.direct("https://v.test/a.m3u8", "Mine", "").items.get(0).mimeType);
        assertThrows(IOException.class, () -> PlaylistParser.direct("mms://v.test/a", "Mine", ""));
    }
}
