package com.lanleno.player;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads M3U, M3U8 and PLS playlists and checks every address a provider or the user supplies. */
public final class PlaylistParser {
    private static final String GROUP = "Uncategorised";
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");
    private static final Pattern SCHEME = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*:.*", Pattern.DOTALL);
    private static final Pattern FILM = Pattern.compile(".*\\.(?:mp4|mkv|avi|mov|webm|m4v|mpg|mpeg)");
    private static final Pattern PLS = Pattern.compile("(?i)(file|title)([0-9]{1,9})\\s*=(.*)");

    private PlaylistParser() {
    }

    /** What one import produced. */
    public static class Result {
        public List<StreamItem> items = new ArrayList<>();
        /** The account's expiry as the provider states it, or "" when unknown. */
        public String expiry = "";
        /** Entries dropped because their address was refused or already listed. */
        public int skipped;
        /** A notice for the user, or "" when there is none. */
        public String warning = "";
    }

    /**
     * Returns the trimmed address, with its scheme in lowercase, when it is a well-formed http or
     * https URL with a host; anything else, null included, gives "".
     */
    public static String safeHttp(String address) {
        return checked(address, false);
    }

    /** Provider text for display: control characters and runs of white space become one space. */
    public static String clean(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        boolean gap = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (blank(c)) {
                gap = out.length() > 0;
            } else {
                if (gap) out.append(' ');
                gap = false;
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Control characters (C0 and C1) and every kind of white space, no-break space included. */
    private static boolean blank(char c) {
        return Character.isISOControl(c) || Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * Builds an entry, or returns null when the address is not http, https or rtsp with a host.
     * Request headers come from options (#EXTVLCOPT and #EXTHTTP lines, one a line) and then from
     * any "|Name=value&..." suffix of the address, which wins. An empty name becomes the address.
     */
    public static StreamItem stream(String address, String options, String name, String group, String tvgId, String artwork) {
        if (address == null) return null;
        String raw = address.trim();
        int bar = raw.indexOf('|');
        String url = checked(bar < 0 ? raw : raw.substring(0, bar), true);
        if (url.isEmpty()) return null;
        String path = URI.create(url).getPath().toLowerCase(Locale.ROOT);
        String kind = path.contains("/series/") ? "Series"
                : path.contains("/movie/") || FILM.matcher(path).matches() ? "Movies" : "Live";
        String title = clean(name), category = clean(group);
        StreamItem item = new StreamItem(title.isEmpty() ? url : title, url, category.isEmpty() ? GROUP : category, kind, clean(tvgId));
        item.mimeType = StreamFormat.detect(url, "", "");
        item.artwork = safeHttp(artwork);
        for (String line : (options == null ? "" : options).split("\n")) option(item, line.trim());
        if (bar >= 0) {
            for (String pair : raw.substring(bar + 1).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) header(item, pair.substring(0, equals), decode(pair.substring(equals + 1)));
            }
        }
        return item;
    }

    /** A single entry for an address the user typed; a non-empty mimeType replaces the detected one. */
    public static Result direct(String address, String name, String mimeType) throws IOException {
        StreamItem item = stream(address, "", name, "Streams", "", "");
        if (item == null) throw new IOException("Enter a valid HTTP, HTTPS or RTSP stream address.");
        if (mimeType != null && !mimeType.trim().isEmpty()) item.mimeType = mimeType.trim();
        Result result = new Result();
        result.items.add(item);
        return result;
    }

    /**
     * Reads a playlist body. A body that is itself an HLS, DASH or Smooth Streaming manifest
     * becomes one entry for baseUrl. Relative entries resolve against baseUrl and are refused when
     * it is "". Refused and repeated entries are counted in skipped; a playlist left with none
     * throws.
     */
    public static Result parse(String body, String baseUrl) throws IOException {
        String text = body == null ? "" : body.startsWith("\uFEFF") ? body.substring(1) : body;
        if (text.trim().isEmpty()) throw new IOException("The playlist is empty.");
        Result result = new Result();
        String mime = StreamFormat.detect("", "", text);
        if (!mime.isEmpty()) {
            StreamItem item = stream(baseUrl, "", "Stream", "Streams", "", "");
            if (item == null) throw new IOException("This is a stream manifest. Add it by its web address instead.");
            item.mimeType = mime;
            result.items.add(item);
            return result;
        }
        String[] lines = text.split("\r\n|\r|\n");
        String first = "";
        for (String line : lines) {
            if (!line.trim().isEmpty()) {
                first = line.trim();
                break;
            }
        }
        // A list of bare addresses without the #EXTM3U header is still read as M3U.
        if (first.equalsIgnoreCase("[playlist]")) {
            pls(lines, baseUrl, result);
        } else if (starts(first, "#EXTM3U") || starts(first, "#EXTINF:") || stream(first, "", "", "", "", "") != null) {
            m3u(lines, baseUrl, result);
        } else {
            throw new IOException("This is not an M3U, M3U8 or PLS playlist. Check the address or file.");
        }
        // An empty playlist is refused like a failed download, so it never replaces a working one.
        if (result.items.isEmpty()) throw new IOException("This playlist has no entries this player can open.");
        return result;
    }

    /** #EXTINF, #EXTGRP and header lines describe the next address only. */
    private static void m3u(String[] lines, String base, Result result) {
        Set<String> seen = new HashSet<>();
        String info = "", group = "";
        StringBuilder options = new StringBuilder();
        for (String raw : lines) {
            String line = raw.trim();
            if (starts(line, "#EXTINF:")) info = line.substring(8);
            else if (starts(line, "#EXTGRP:")) group = line.substring(8);
            else if (starts(line, "#EXTVLCOPT:") || starts(line, "#EXTHTTP:")) options.append(line).append('\n');
            else if (!line.isEmpty() && !line.startsWith("#")) {
                // The name follows the first comma that is not inside a quoted attribute value.
                int comma = 0;
                for (boolean quoted = false; comma < info.length() && (quoted || info.charAt(comma) != ','); comma++) {
                    if (info.charAt(comma) == '"') quoted = !quoted;
                }
                Map<String, String> attributes = new HashMap<>();
                Matcher matcher = ATTRIBUTE.matcher(info.substring(0, comma));
                while (matcher.find()) attributes.put(matcher.group(1).toLowerCase(Locale.ROOT), matcher.group(2));
                String title = clean(info.substring(Math.min(comma + 1, info.length())));
                String category = clean(attributes.get("group-title"));
                add(result, seen, stream(resolve(line, base), options.toString(),
                        title.isEmpty() ? attributes.get("tvg-name") : title, category.isEmpty() ? group : category,
                        attributes.get("tvg-id"), attributes.get("tvg-logo")));
                info = "";
                group = "";
                options.setLength(0);
            }
        }
    }

    /** FileN and TitleN pairs, listed in the order of N. */
    private static void pls(String[] lines, String base, Result result) {
        Map<Integer, String> files = new TreeMap<>(), titles = new HashMap<>();
        for (String line : lines) {
            Matcher matcher = PLS.matcher(line.trim());
            if (matcher.matches()) {
                (matcher.group(1).equalsIgnoreCase("file") ? files : titles)
                        .put(Integer.valueOf(matcher.group(2)), matcher.group(3).trim());
            }
        }
        Set<String> seen = new HashSet<>();
        for (Map.Entry<Integer, String> file : files.entrySet()) {
            add(result, seen, stream(resolve(file.getValue(), base), "", titles.get(file.getKey()), "", "", ""));
        }
    }

    /** Duplicates are judged by the bare address, which is also what StreamItem.key() hashes. */
    private static void add(Result result, Set<String> seen, StreamItem item) {
        if (item == null || !seen.add(item.url)) result.skipped++;
        else result.items.add(item);
    }

    /** Resolves a relative entry against base, keeping any "|" headers; "" when there is no base. */
    private static String resolve(String entry, String base) {
        if (SCHEME.matcher(entry).matches()) return entry;
        String root = safeHttp(base);
        if (root.isEmpty()) return "";
        int bar = entry.indexOf('|');
        try {
            return new URL(new URL(root), bar < 0 ? entry : entry.substring(0, bar)) + (bar < 0 ? "" : entry.substring(bar));
        } catch (MalformedURLException error) {
            return "";
        }
    }

    private static void option(StreamItem item, String line) {
        if (starts(line, "#EXTVLCOPT:")) {
            int equals = line.indexOf('=');
            if (equals > 11) header(item, line.substring(11, equals), line.substring(equals + 1));
        } else if (starts(line, "#EXTHTTP:")) {
            try {
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(line.substring(9)).getAsJsonObject().entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) header(item, entry.getKey(), entry.getValue().getAsString());
                }
            } catch (RuntimeException ignored) {
                // A malformed header line is ignored rather than failing the whole playlist.
            }
        }
    }

    /** Accepts plain header names and VLC's "http-" forms; values are cleaned of line breaks. */
    private static void header(StreamItem item, String key, String value) {
        String name = key.trim().toLowerCase(Locale.ROOT);
        if (name.startsWith("http-")) name = name.substring(5);
        String text = clean(value);
        if (name.equals("user-agent")) item.userAgent = text;
        else if (name.equals("referer") || name.equals("referrer")) item.referer = text;
        else if (name.equals("origin")) item.origin = text;
        else if (name.equals("cookie")) item.cookie = text;
    }

    /** Percent escapes are decoded, but a '+' stays a '+' as user agents often contain one. */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException error) {
            return value;
        }
    }

    private static boolean starts(String line, String prefix) {
        return line.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** The trimmed address with a lowercase scheme if it is http, https or (when allowed) rtsp with a host, else "". */
    private static String checked(String address, boolean rtsp) {
        String value = address == null ? "" : address.trim();
        if (value.isEmpty() || value.chars().anyMatch(c -> blank((char) c))) return "";
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            boolean allowed = scheme.equals("http") || scheme.equals("https") || rtsp && scheme.equals("rtsp");
            if (!allowed || uri.getHost() == null || uri.getHost().isEmpty()) return "";
            return scheme + value.substring(scheme.length());
        } catch (URISyntaxException error) {
            return "";
        }
    }
}
