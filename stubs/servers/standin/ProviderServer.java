/*
 * Stand-in for the user's media provider, which can't be had here: a small Xtream Codes panel
 * (player_api.php and get.php) that also serves plain playlist files and media bytes. It listens
 * on 127.0.0.1 at a free port and computes every answer from the request and from its data
 * folder: provider.json (the account and its catalogue, read anew for each request) and the
 * files beside it. Start it by hand with
 *     java -cp <gson jar> stubs/servers/standin/ProviderServer.java <data folder>
 *
 * provider.json: {"username", "password", "status", "exp_date", "allowed_output_formats",
 * "get_php" (the HTTP status get.php answers instead of its playlist, such as 884),
 * "live" / "vod" / "series": {"categories": [{category_id, category_name}],
 * "streams": [rows as player_api.php lists them, a film's or series' "info" object, and a
 * series' "episodes": [{id, episode_num, title, season, container_extension, info}]]}}.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ProviderServer {
    /** Section in provider.json, its categories and rows actions, row id and media path. */
    private static final String[][] SECTIONS = {
            {"live", "get_live_categories", "get_live_streams", "stream_id", "live"},
            {"vod", "get_vod_categories", "get_vod_streams", "stream_id", "movie"},
            {"series", "get_series_categories", "get_series", "series_id", "series"}};
    private static final Map<String, String> TYPES = Map.of("m3u", "audio/x-mpegurl",
            "m3u8", "application/vnd.apple.mpegurl", "pls", "audio/x-scpls", "ts", "video/mp2t",
            "mp4", "video/mp4", "mkv", "video/x-matroska", "mp3", "audio/mpeg");

    private final HttpServer server;
    private final Path folder;

    private ProviderServer(Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try { handle(exchange); } finally { exchange.close(); }
        });
        server.start();
    }

    public static ProviderServer start(Path folder) throws IOException { return new ProviderServer(folder); }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        System.out.println("Provider stand-in at " + start(Paths.get(args[0])).url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(folder.resolve("provider.json"))).getAsJsonObject();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            String[] pair = part.split("=", 2);
            query.put(decode(pair[0]), pair.length == 2 ? decode(pair[1]) : "");
        }
        String username = text(data, "username"), password = text(data, "password");
        boolean signedIn = username.equals(query.get("username")) && password.equals(query.get("password"));
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if (path.endsWith("/player_api.php")) api(exchange, data, query, signedIn);
        else if (path.endsWith("/get.php")) playlist(exchange, data, signedIn, base);
        else if (path.matches("/(live|movie|series)/[^/]+/[^/]+/[0-9]+\\.\\w+")) media(exchange, data, path.split("/"));
        else {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) send(exchange, 404, "text/plain", "Not found");
            else send(exchange, 200, type(file.toString()), Files.readAllBytes(file));
        }
    }

    private void api(HttpExchange exchange, JsonObject data, Map<String, String> query, boolean signedIn) throws IOException {
        String action = query.getOrDefault("action", "");
        if (action.isEmpty()) {
            // A panel's answer here also carries a server_info object with its URL, ports and time
            // zone, which this one never sends.
            JsonObject user = new JsonObject();
            user.addProperty("auth", signedIn ? 1 : 0);
            if (signedIn) {
                user.addProperty("status", text(data, "status"));
                user.addProperty("exp_date", text(data, "exp_date"));
                user.add("allowed_output_formats", data.has("allowed_output_formats") ? data.get("allowed_output_formats") : new JsonArray());
            }
            JsonObject answer = new JsonObject();
            answer.add("user_info", user);
            send(exchange, 200, "application/json", answer.toString());
            return;
        }
        if (!signedIn) { send(exchange, 401, "application/json", "{\"user_info\":{\"auth\":0}}"); return; }
        for (String[] section : SECTIONS) {
            JsonObject content = section(data, section[0]);
            if (action.equals(section[1])) { send(exchange, 200, "application/json", content.getAsJsonArray("categories").toString()); return; }
            if (action.equals(section[2])) {
                JsonArray rows = new JsonArray();
                for (JsonElement element : content.getAsJsonArray("streams")) {
                    JsonObject row = element.getAsJsonObject().deepCopy();
                    if (query.containsKey("category_id") && !text(row, "category_id").equals(query.get("category_id"))) continue;
                    row.remove("info"); row.remove("episodes"); rows.add(row);
                }
                send(exchange, 200, "application/json", rows.toString());
                return;
            }
        }
        boolean series = action.equals("get_series_info");
        if (!series && !action.equals("get_vod_info")) { send(exchange, 404, "application/json", "{}"); return; }
        JsonObject row = find(section(data, series ? "series" : "vod"), series ? "series_id" : "stream_id",
                query.getOrDefault(series ? "series_id" : "vod_id", ""));
        if (row == null) { send(exchange, 404, "application/json", "{}"); return; }
        // Only info is sent, whereas a panel's get_vod_info also returns movie_data with the
        // stream id, name and container extension, and its get_series_info adds a seasons list
        // beside episodes.
        JsonObject answer = new JsonObject();
        answer.add("info", row.has("info") ? row.get("info") : new JsonObject());
        if (series) {
            JsonObject seasons = new JsonObject();
            for (JsonElement episode : row.has("episodes") ? row.getAsJsonArray("episodes") : new JsonArray()) {
                String season = text(episode.getAsJsonObject(), "season");
                if (!seasons.has(season)) seasons.add(season, new JsonArray());
                seasons.getAsJsonArray(season).add(episode);
            }
            answer.add("episodes", seasons);
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    /** The whole catalogue as an M3U, with the media addresses player_api.php rows lead to. */
    private void playlist(HttpExchange exchange, JsonObject data, boolean signedIn, String base) throws IOException {
        int status = data.has("get_php") ? data.get("get_php").getAsInt() : 200;
        if (status != 200 || !signedIn) { send(exchange, signedIn ? status : 401, "text/plain", ""); return; }
        String account = encode(text(data, "username")) + "/" + encode(text(data, "password")) + "/";
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String[] section : SECTIONS) {
            JsonObject content = section(data, section[0]);
            Map<String, String> names = new HashMap<>();
            for (JsonElement category : content.getAsJsonArray("categories"))
                names.put(text(category.getAsJsonObject(), "category_id"), text(category.getAsJsonObject(), "category_name"));
            for (JsonElement element : content.getAsJsonArray("streams")) {
                JsonObject row = element.getAsJsonObject();
                String group = names.getOrDefault(text(row, "category_id"), "");
                if (section[0].equals("series")) {
                    for (JsonElement item : row.has("episodes") ? row.getAsJsonArray("episodes") : new JsonArray()) {
                        JsonObject episode = item.getAsJsonObject();
                        m3u.append(String.format(Locale.ROOT, "#EXTINF:-1 tvg-id=\"\" tvg-logo=\"%s\" group-title=\"%s\",%s S%02d E%02d\n%sseries/%s%s.%s\n",
                                text(row, "cover"), group, text(row, "name"), number(text(episode, "season")),
                                number(text(episode, "episode_num")), base, account, text(episode, "id"), extension(episode, "mp4")));
                    }
                    continue;
                }
                boolean live = section[0].equals("live");
                m3u.append(String.format("#EXTINF:-1 tvg-id=\"%s\" tvg-logo=\"%s\" group-title=\"%s\",%s\n%s%s/%s%s.%s\n",
                        text(row, "epg_channel_id"), text(row, "stream_icon"), group, text(row, "name"), base, section[4],
                        account, text(row, "stream_id"), live ? liveFormat(data) : extension(row, "mp4")));
            }
        }
        send(exchange, 200, "audio/x-mpegurl", m3u.toString());
    }

    /** A few bytes of a title the catalogue holds: one MPEG-TS packet, or an HLS playlist of it. */
    private void media(HttpExchange exchange, JsonObject data, String[] parts) throws IOException {
        String id = parts[4].substring(0, parts[4].indexOf('.')), extension = parts[4].substring(id.length() + 1);
        boolean known = false;
        if (parts[1].equals("series")) {
            for (JsonElement row : section(data, "series").getAsJsonArray("streams"))
                if (row.getAsJsonObject().has("episodes") && find(row.getAsJsonObject(), "id", id) != null) known = true;
        } else known = find(section(data, parts[1].equals("live") ? "live" : "vod"), "stream_id", id) != null;
        if (!decode(parts[2]).equals(text(data, "username")) || !decode(parts[3]).equals(text(data, "password"))) send(exchange, 401, "text/plain", "");
        else if (!known) send(exchange, 404, "text/plain", "");
        else if (extension.equals("m3u8")) send(exchange, 200, TYPES.get("m3u8"),
                "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\n" + id + ".ts\n#EXT-X-ENDLIST\n");
        else {
            // Every non-m3u8 media request gets this same single 188-byte packet, whatever its id
            // or extension, instead of the title's bytes, so clients can open it but never play
            // anything.
            byte[] packet = new byte[188];
            java.util.Arrays.fill(packet, (byte) 0xFF);
            packet[0] = 0x47; packet[1] = 0x1F; packet[3] = 0x10;
            send(exchange, 200, TYPES.getOrDefault(extension, "video/" + extension), packet);
        }
    }

    private static JsonObject section(JsonObject data, String name) {
        JsonObject content = data.has(name) ? data.getAsJsonObject(name) : new JsonObject();
        if (!content.has("categories")) content.add("categories", new JsonArray());
        if (!content.has("streams")) content.add("streams", new JsonArray());
        return content;
    }

    /** The row of a section, or the episode of a series row, whose key holds this id. */
    private static JsonObject find(JsonObject content, String key, String id) {
        for (JsonElement row : content.getAsJsonArray(content.has("streams") ? "streams" : "episodes"))
            if (text(row.getAsJsonObject(), key).equals(id)) return row.getAsJsonObject();
        return null;
    }

    private static String liveFormat(JsonObject data) {
        JsonArray formats = data.has("allowed_output_formats") ? data.getAsJsonArray("allowed_output_formats") : new JsonArray();
        return formats.toString().contains("\"m3u8\"") && !formats.toString().contains("\"ts\"") ? "m3u8" : "ts";
    }

    private static String extension(JsonObject row, String fallback) {
        String value = text(row, "container_extension");
        return value.isEmpty() ? fallback : value;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static int number(String value) { return value.matches("[0-9]{1,9}") ? Integer.parseInt(value) : 0; }

    private static String type(String name) {
        return TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT), "application/octet-stream");
    }

    private static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }

    private static String encode(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20"); }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
