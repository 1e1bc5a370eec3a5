/*
 * Plain JUnit tests of StreamFormat, which picks a stream format from an address, a content type
 * and a body, and of UpdateRelease.parse, which reads an advertised app release strictly. RELEASE
 * is a well-formed advertisement, and the malformed cases each change one fragment of it, so every
 * refusal comes from that single change.
 */
package com.lanleno.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

/** The stream format rules and the strict reading of an advertised app release. */
public class FormatRulesTest {
    /**
     * 64 hex digits, used both as the release hash and in its download path.
     */
    private static final String SHA = "ab".repeat(32);
    private static final String RELEASE = "{\"schema\": 1, \"available\": true, \"release\": {\"package\": "
            + "\"com.lanleno.player\", \"version\": \"1.0.0-beta.15\", \"version_code\": 15, \"size\": 4800, "
            + "\"sha256\": \"" + SHA + "\", \"notes\": \"A faster guide.\", "
            + "\"download_path\": \"/player-update.php?file=" + SHA + "\"}}";

    @Test public void formatComesFromTheBodyThenTheContentTypeThenTheAddress() {
        String page = "https://h.test/live";
        // An HLS body wins over a DASH content type.
        assertEquals(StreamFormat.HLS, StreamFormat.detect(page, StreamFormat.DASH, "#EXTM3U\n#EXT-X-VERSION:3"));
        // A DASH body is found by its MPD root element even with a namespace prefix, but "<MPDX>"
        // is not one.
        assertEquals(StreamFormat.DASH, StreamFormat.detect(page, "", "<?xml?><mpd:MPD xmlns:mpd=\"x\">"));
        assertEquals("", StreamFormat.detect(page, "", "<MPDX>"));
        assertEquals(StreamFormat.SS, StreamFormat.detect(page, "", "<SmoothStreamingMedia MajorVersion=\"2\">"));
        // Content types match ignoring case and any parameters.
        assertEquals(StreamFormat.HLS, StreamFormat.detect(page, "Audio/X-MpegURL; charset=utf-8", ""));
        assertEquals(StreamFormat.DASH, StreamFormat.detect(page, "application/dash+xml; charset=utf-8", ""));
        // Only a query parameter named exactly output gives HLS from the address; "xoutput" does
        // not.
        assertEquals(StreamFormat.HLS, StreamFormat.detect("https://h.test/get?a=1&output=m3u8", "", ""));
        assertEquals("", StreamFormat.detect("https://h.test/get?xoutput=m3u8", "", ""));
        assertEquals(StreamFormat.DASH, StreamFormat.detect("https://h.test/v/a.MPD", "", ""));
        assertEquals(StreamFormat.SS, StreamFormat.detect("https://h.test/v/a.isml/Manifest(format=x)", "", ""));
        // An address with a space gives no format at all.
        assertEquals("", StreamFormat.detect("https://h.test/a b", "", ""));
        // A .TS file counts as known media despite upper case and a query, an m3u8 playlist does
        // not, and an address with a space does not either.
        assertTrue(StreamFormat.knownMedia("https://h.test/live/u/p/1.TS?token=1"));
        assertFalse(StreamFormat.knownMedia("https://h.test/live/u/p/1.m3u8"));
        assertFalse(StreamFormat.knownMedia("https://h.test/a b.ts"));
    }

    @Test public void aPausedServiceOffersNoRelease() throws Exception {
        // available false with reason "paused" yields no release and sets paused.
        UpdateRelease.Check check = UpdateRelease.parse("{\"schema\": 1, \"available\": false, \"reason\": \"paused\"}",
                "com.lanleno.player");
        assertNull(check.release);
        assertTrue(check.paused);
    }

    @Test public void releaseRefusesEveryMalformedOrForeignField() {
        // Among the refused: another unavailable reason ("stopped"), a fractional or zero version
        // code, a size of 67108865 (one byte over 64 MiB) and notes of 1201 characters.
        String[][] changes = {{"\"schema\": 1", "\"schema\": 2"}, {"\"available\": true", "\"available\": \"true\""},
            {"\"available\": true", "\"available\": false, \"reason\": \"stopped\""},
            {"com.lanleno.player", "com.other.player"}, {"1.0.0-beta.15", "1.0 beta"}, {SHA, "g".repeat(64)},
            {"\"version_code\": 15", "\"version_code\": 15.5"}, {"\"version_code\": 15", "\"version_code\": 0"},
            {"\"size\": 4800", "\"size\": 67108865"}, {"A faster guide.", "n".repeat(1201)},
            {"?file=", "?name="}, {RELEASE, "not json"}};
        for (String[] change : changes) {
            assertThrows(change[1], IOException.class,
                    () -> UpdateRelease.parse(RELEASE.replace(change[0], change[1]), "com.lanleno.player"));
        }
    }
}
