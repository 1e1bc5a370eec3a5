package com.lanleno.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Network: redirects followed by hand, headers kept within one origin, status errors, size cap and charsets. */
public class NetworkTest {
    private HttpServer one, two;
    /**
     * Base addresses of the two servers, each ending in "/" so paths can be appended directly.
     */
    private String a, b;

    @Before public void serve() throws IOException {
        one = server();
        two = server();
        a = url(one);
        b = url(two);
    }

    @After public void stop() {
        one.stop(0);
        two.stop(0);
    }

    @Test public void redirectsKeepHeadersWithinOneOriginAndStopAtTheirLimit() throws Exception {
        // hop/5 gives five same-origin redirects; the echo shows Cookie, Referer and User-Agent
        // from the link's "|" suffix were still sent on the last request.
        Network.Download download = Network.fetch(a + "hop/5|Cookie=c&Referer=r&Origin=o&User-Agent=U", true);
        assertEquals("#EXT-X-ECHO:c|r|U", download.body);
        // The manifest becomes one entry at the final address, carrying the link's headers.
        StreamItem entry = download.playlist().items.get(0);
        // The entry's address is the final one, hop/0, and it keeps the cookie, origin and user
        // agent given on the link.
        assertEquals(a + "hop/0 c o U", entry.url + " " + entry.cookie + " " + entry.origin + " " + entry.userAgent);
        // The JVM never sends Origin, so its removal is read from the request.
        download = Network.fetch(a + "to?" + b + "hop/0|Cookie=c&Referer=r&Origin=o&User-Agent=U", true);
        // The redirect to b drops Cookie and Referer but keeps User-Agent; the expected text
        // equals the body alone, so request.origin must add nothing to it.
        assertEquals("#EXT-X-ECHO:null|null|U", download.body + download.request.origin);
        // A Location of "/film.mp4" is resolved against a, and the download ends marked direct.
        assertTrue(Network.fetch(a + "to?/film.mp4", true).direct);
        // The video/mp2t Content-Type marks the answer as direct.
        assertTrue(Network.fetch(a + "video", true).direct);
        // The gzip body is decoded, and with no headers on the link the default user agent
        // "SampleClient/1.0" was sent.
        assertEquals("#EXT-X-ECHO:null|null|SampleClient/1.0", Network.fetch(a + "gzip", true).body);
        // Five redirects pass but six fail, so the limit is five.
        assertFailure("too many", () -> Network.fetch(a + "hop/6", true));
        // A 302 with no Location header is refused.
        assertFailure("incomplete redirect", () -> Network.fetch(a + "to", true));
        assertFailure("unsupported address", () -> Network.fetch(a + "to?ftp://h.test/a.m3u", true));
    }

    @Test public void statusSizeAndTransportErrorsRefuseTheDownload() {
        // Error statuses throw HttpError, which carries the status code.
        assertEquals(403, assertThrows(Network.HttpError.class, () -> Network.fetch(a + "status/403", true)).status);
        assertEquals(500, assertThrows(Network.HttpError.class, () -> Network.fetch(a + "status/500", true)).status);
        // The server announces 10 MiB + 1 bytes and sends none, yet the fetch must still be
        // refused as too large.
        assertFailure("too large", () -> Network.fetch(a + "big", true));
        // With the second argument false, a plain http address is refused with a hint to allow
        // unencrypted traffic.
        assertFailure("Enable unencrypted", () -> Network.fetch(a + "hop/0", false));
        assertFailure("supported playlist", () -> Network.fetch("ftp://h.test/a.m3u", true));
    }

    @Test public void readCapsTheSizeAndDecodesEachCharset() throws Exception {
        // An FF FE byte-order mark selects UTF-16LE, so 'A',0 and 0xE9,0 decode to "Aé".
        assertEquals("Aé", Network.read(bytes(0xFF, 0xFE, 'A', 0, 0xE9, 0), Long.MAX_VALUE));
        assertEquals("é", Network.read(bytes(0xC3, 0xA9), Long.MAX_VALUE));
        // E9 80 is not valid UTF-8 and decodes as Windows-1252, giving "é€".
        assertEquals("é€", Network.read(bytes(0xE9, 0x80), Long.MAX_VALUE));
        // One byte over the 10 MiB cap.
        byte[] large = new byte[10 * 1024 * 1024 + 1];
        assertFailure("too large", () -> Network.read(new ByteArrayInputStream(large), Long.MAX_VALUE));
        // The second argument is a separate limit: with 0, a single byte is already too long.
        assertFailure("too long", () -> Network.read(bytes('x'), 0));
        assertFailure("cannot be opened", () -> Network.read(null, Long.MAX_VALUE));
        // An interrupted thread makes the read fail as cancelled; the finally block clears the
        // flag so later work on this thread is not interrupted.
        Thread.currentThread().interrupt();
        try {
            assertFailure("cancelled", () -> Network.read(bytes('x'), Long.MAX_VALUE));
        } finally {
            Thread.interrupted();
        }
    }

    @Test public void detectUsesTheStoredTypeThenTheAddressThenSameOriginAnswers() {
        StreamItem stored = new StreamItem("S", a + "status/500", "G", "Live", "");
        stored.mimeType = StreamFormat.DASH;
        // The stored MIME type wins, so this address, which would answer 500, is never needed.
        assertEquals(StreamFormat.DASH, Network.detect(stored, true));
        // The ".ts" ending yields an empty format even though the body would be the HLS-looking
        // echo.
        assertEquals("", Network.detect(new StreamItem("S", a + "hop/1.ts", "G", "Live", ""), true));
        // Three redirects still reach the echo body and give HLS, while four at the next line give
        // "", so detect follows fewer redirects than fetch.
        assertEquals(StreamFormat.HLS, Network.detect(new StreamItem("S", a + "hop/3", "G", "Live", ""), true));
        assertEquals("", Network.detect(new StreamItem("S", a + "hop/4", "G", "Live", ""), true));
        // An answer reached through another origin is not used, so the format stays empty.
        assertEquals("", Network.detect(new StreamItem("S", a + "to?" + b + "hop/0", "G", "Live", ""), true));
        assertEquals("", Network.detect(new StreamItem("S", a + "status/500", "G", "Live", ""), true));
    }

    /**
     * Lets lambdas that throw checked exceptions be passed to assertFailure.
     */
    private interface Failing { void run() throws Exception; }

    /**
     * The exception must be an IOException whose message contains the given text; the full message
     * is shown when it does not.
     */
    private static void assertFailure(String message, Failing call) {
        String text = assertThrows(IOException.class, call::run).getMessage();
        assertTrue(text, text.contains(message));
    }

    /**
     * Ints are cast to bytes, so values such as 0xFF can be written without casts at the call
     * site.
     */
    private static InputStream bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
        return new ByteArrayInputStream(data);
    }

    private static String url(HttpServer server) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    /** hop/N redirects N times, to?X redirects to X, status/N answers N; others echo the request headers. */
    private static HttpServer server() throws IOException {
        // Port 0 lets the system choose a free port, so the two servers never clash.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // try-with-resources closes each exchange, which ends the response even when answer
            // returns early.
            try (exchange) {
                answer(exchange);
            } catch (IOException ignored) {
                // The client hung up early, as it does on the size cap.
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        // The raw query is kept undecoded so "to?X" can pass X through as the Location unchanged.
        String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getRawQuery();
        Headers in = exchange.getRequestHeaders(), out = exchange.getResponseHeaders();
        byte[] body = ("#EXT-X-ECHO:" + in.getFirst("Cookie") + "|" + in.getFirst("Referer") + "|"
                + in.getFirst("User-Agent")).getBytes(StandardCharsets.UTF_8);
        int status = 200;
        // Only a single digit from 1 to 9 redirects, one step lower each time, so hop/5 goes to
        // hop/4 and so on down to hop/0, which echoes.
        if (path.matches("/hop/[1-9]")) {
            status = 302;
            out.set("Location", "/hop/" + (Integer.parseInt(path.substring(5)) - 1));
        } else if (path.equals("/to")) {
            status = 302;
            if (query != null) out.set("Location", query);
        } else if (path.startsWith("/status/")) {
            // status/N sends N together with the echo body, for example 403.
            status = Integer.parseInt(path.substring(8));
        } else if (path.equals("/video")) {
            out.set("Content-Type", "video/mp2t");
        } else if (path.equals("/big")) {
            // Declares a body of 10 MiB + 1 bytes and returns without writing any of it.
            exchange.sendResponseHeaders(200, 10 * 1024 * 1024 + 1);
            return;
        } else if (path.equals("/gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            out.set("Content-Encoding", "gzip");
        }
        // A length of -1 tells HttpServer that a 302 has no body; the other answers declare their
        // exact length.
        exchange.sendResponseHeaders(status, status == 302 ? -1 : body.length);
        if (status != 302) exchange.getResponseBody().write(body);
    }
}
