package com.lanleno.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ProviderServer;

/** Xtream accounts: login refusals, expiry, the live format, the caps on answers and malformed answers. */
public class XtreamClientTest {
    /**
     * A minimal accepted login answer, used where only the answers to actions are under test.
     */
    private static final String LOGIN = "{\"user_info\": {\"auth\": 1, \"status\": \"Active\"}}";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ProviderServer provider;
    private HttpServer fixed;
    /** What the fixed server answers: [0] to the login, [1] to every action. */
    private final String[] answers = new String[2];

    @Before public void startProvider() throws Exception {
        provide("", "");
        provider = ProviderServer.start(folder.getRoot().toPath());
    }

    @After public void stopServers() {
        provider.stop();
        if (fixed != null) fixed.stop(0);
    }

    @Test public void loginIsRefusedForWrongDetailsAndAnExpiredSubscription() throws Exception {
        assertEquals(401, assertThrows(XtreamClient.ProviderError.class, () -> client("wrong").catalogue()).status);
        // A value in milliseconds is read as seconds: this one is in 2001.
        provide("4116744000", "1000000000000");
        assertFailure("expired", () -> client("pass word").subscriptionExpiry());
        // Both values come back from subscriptionExpiry as given instead of being refused as
        // expired.
        for (String lasting : new String[] {"0", "unlimited"}) {
            provide("4116744000", lasting);
            assertEquals(lasting, client("pass word").subscriptionExpiry());
        }
    }

    @Test public void liveAddressesUseM3u8OnlyWhenTheAccountAllowsNoTs() throws Exception {
        // The account then allows only M3U8, written in capitals, which still selects the HLS
        // address and type.
        provide("[\"ts\"]", "[\"M3U8\"]");
        StreamItem channel = firstLive();
        // The space in the password is percent-encoded in the path, so "pass word" becomes
        // pass%20word.
        assertEquals(provider.url() + "live/ana/pass%20word/101.m3u8 " + StreamFormat.HLS,
                channel.url + " " + channel.mimeType);
        // With ts also allowed, the plain .ts address is used even though m3u8 comes first in the
        // list.
        provide("[\"ts\"]", "[\"m3u8\", \"ts\"]");
        assertTrue(firstLive().url.endsWith("/101.ts"));
    }

    @Test public void answersOverTheirCapsAreRefused() throws Exception {
        // An over-long field is dropped, so the channel takes the fallback title.
        provide("\"World News\"", "\"" + "N".repeat(2049) + "\"");
        // The fallback joins the kind and the stream id, as in "Live 101".
        assertEquals("Live 101", firstLive().name);
        StreamItem news = new StreamItem("News", "", "News", "Live", "");
        news.categoryId = "1";
        // 20,001 rows is one over the limit the message names.
        assertFailure("over 20,000 titles", () -> fixed(LOGIN, rows("stream_id", 20_001)).category(news));
        StreamItem show = new StreamItem("Harbour", "", "Crime", "Series", "");
        show.seriesId = "30";
        // One season, "1", holding 5,001 episodes.
        String episodes = "{\"episodes\": {\"1\": " + rows("id", 5_001) + "}}";
        assertFailure("too many episodes", () -> fixed(LOGIN, episodes).episodes(show));
        // 100,001 category rows, each with a distinct id.
        assertFailure("catalogue is too large", () -> fixed(LOGIN, rows("category_id", 100_001)).catalogue());
        // A long login answer that would otherwise pass: its expiry is unreadable and so ignored.
        String large = LOGIN.replace("}}", ", \"exp_date\": \"" + "x".repeat(512 * 1024) + "\"}}");
        assertFailure("response is too large", () -> fixed(large, "").subscriptionExpiry());
    }

    @Test public void malformedAnswersAreRefused() throws Exception {
        // Each case holds the login body, the body for actions and the part of the message
        // expected. "[]" is JSON but no object, "{}" has no user_info, and trailing data after a
        // valid login fails to read. The last three fail on the catalogue's shape.
        String[][] cases = {{"not json", "", "Could not read"}, {"[]", "", "invalid API response"},
            {"{}", "", "did not return an Xtream account"}, {LOGIN + " {}", "null", "Could not read"},
            {LOGIN, "\"text\"", "invalid catalogue."}, {LOGIN, "[1]", "invalid catalogue entry"},
            {LOGIN, "null", "no categories were returned"}};
        for (String[] answer : cases) assertFailure(answer[2], () -> fixed(answer[0], answer[1]).catalogue());
        // A list may also come as an object, read by its values.
        PlaylistParser.Result result = fixed(LOGIN, "{\"a\": {\"category_id\": \"4\", \"category_name\": \"Kids\"}}")
                .catalogue();
        assertEquals("Kids Live|Kids Movies|Kids Series", result.items.get(0).name + " " + result.items.get(0).kind
                + "|" + result.items.get(1).name + " " + result.items.get(1).kind
                + "|" + result.items.get(2).name + " " + result.items.get(2).kind);
    }

    /**
     * Lets the lambdas throw checked exceptions; call::run adapts it to what assertThrows takes.
     */
    private interface Failing { void run() throws Exception; }

    private static void assertFailure(String message, Failing call) {
        String text = assertThrows(XtreamClient.ProviderError.class, call::run).getMessage();
        // The actual message is the assertion's message, so a failure shows what the client said.
        assertTrue(text, text.contains(message));
    }

    /** A JSON list of count objects, each holding only a distinct numeric key. */
    private static String rows(String key, int count) {
        StringBuilder out = new StringBuilder("[");
        // For example, rows("id", 2) gives [{"id":"1"},{"id":"2"}]: every value is a quoted
        // string, and a comma goes before every row but the first.
        for (int i = 1; i <= count; i++) out.append(i == 1 ? "" : ",").append("{\"").append(key + "\":\"" + i + "\"}");
        return out.append(']').toString();
    }

    /** Rewrites the provider's data file; the stand-in reads it anew for the next request. */
    private void provide(String from, String to) throws Exception {
        Path data = folder.getRoot().toPath().resolve("provider.json");
        String catalogue = AppDriver.CATALOGUE.replace(from, to);
        // Makes sure the search text really occurs. Otherwise a test would run on unchanged data
        // and could pass for the wrong reason; an empty search is exempt.
        assertTrue(from, from.isEmpty() || !catalogue.equals(AppDriver.CATALOGUE));
        Files.writeString(data, catalogue);
    }

    private XtreamClient client(String password) {
        // The login link is built and then parsed back, so the client is made the same way as from
        // a pasted link.
        return new XtreamClient(XtreamClient.fromLink(XtreamClient.loginUrl(provider.url(), "ana", password)),
                true, message -> {});
    }

    private StreamItem firstLive() throws Exception {
        XtreamClient client = client("pass word");
        // Opens the first item of the catalogue and returns the first stream listed in it.
        return client.category(client.catalogue().items.get(0)).get(0);
    }

    /** A client of a server that answers the given bodies, for answers the stand-in never gives. */
    private XtreamClient fixed(String login, String actions) throws Exception {
        // The handler reads these on every request, so calling fixed again changes what the
        // already started server answers.
        answers[0] = login;
        answers[1] = actions;
        if (fixed == null) {
            // Port 0 lets the system pick a free port on the loopback address; the server is
            // started once and reused.
            fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            fixed.createContext("/", exchange -> {
                // Requests with action= in the query get the action body, and any other request,
                // such as the login, gets the login body.
                byte[] body = answers[exchange.getRequestURI().getQuery().contains("action=") ? 1 : 0]
                        .getBytes(StandardCharsets.UTF_8);
                try (exchange) {
                    // An empty body gives length 0, which HttpServer treats as chunked output; it
                    // is still closed with no bytes.
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } catch (java.io.IOException ignored) {
                    // The client stopped reading at its cap.
                }
            });
            fixed.start();
        }
        // The username and password are never checked by this server; they only make the link
        // readable as an Xtream login.
        return new XtreamClient(XtreamClient.fromLink("http://" + fixed.getAddress().getHostString() + ":"
                + fixed.getAddress().getPort() + "/player_api.php?username=u&password=p"), true, message -> {});
    }
}
