/*
 * Classifies a stream as HLS, DASH or Smooth Streaming. It returns one of three MIME strings, or
 * an empty string when nothing matches. It also checks whether a URL path ends in a common media
 * extension, and turns a server address and credentials into an m3u_plus playlist URL on that
 * server's get.php.
 */
package com.lanleno.player;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;

public final class StreamFormat {
    public static final String HLS = "application/x-mpegURL";
    public static final String DASH = "application/dash+xml";
    public static final String SS = "application/vnd.ms-sstr+xml";

    private StreamFormat() {
    }

    public static String detect(String url, String contentType, String body) {
        // Keeps only the lowercased media type before any parameters, so "Application/X-MpegURL;
        // charset=utf-8" becomes "application/x-mpegurl".
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT).split(";", 2)[0].trim();
        // The manifest body is the most reliable hint, then the content type, then the URL.
        if (body.contains("#EXT-X-")) {
            return HLS;
        }
        // Matches an MPD element anywhere in the body, with or without a namespace prefix such as
        // mpd:, followed by whitespace or '>'.
        if (body.matches("(?s).*<(?:[\\w-]+:)?MPD(?:\\s|>).*")) {
            return DASH;
        }
        if (body.contains("<SmoothStreamingMedia")) {
            return SS;
        }
        // HLS is tested with contains because its constant is mixed case while type is lowercased;
        // the DASH and SS constants are lowercase, so type itself can be returned below.
        if (type.contains("mpegurl")) {
            return HLS;
        }
        if (type.equals(DASH) || type.equals(SS)) {
            return type;
        }
        try {
            URI uri = URI.create(url);
            // A URL that fails to parse, or whose getPath() is null, throws inside this try and
            // falls through to the empty result.
            String path = uri.getPath().toLowerCase(Locale.ROOT);
            String query = uri.getQuery() == null ? "" : uri.getQuery().toLowerCase(Locale.ROOT);
            // The query must carry output, type or format equal to m3u8 as a whole parameter, e.g.
            // "?type=m3u8&x=1".
            if (path.endsWith(".m3u8") || query.matches(".*(?:^|&)(?:output|type|format)=m3u8(?:&.*)?")) {
                return HLS;
            }
            if (path.endsWith(".mpd")) {
                return DASH;
            }
            // Accepts .ism, .isml or .ismc, optionally followed by /manifest and a parenthesised
            // suffix, e.g. "/video.ism/manifest".
            if (path.matches(".*\\.ism[lc]?(?:/manifest(?:\\(.*\\))?)?$")) {
                return SS;
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    public static boolean knownMedia(String url) {
        try {
            String path = URI.create(url).getPath().toLowerCase(Locale.ROOT);
            return path.matches(".*\\.(?:ts|mp4|mkv|webm|mp3|aac|flac|ogg|wav|mov|m4a|mpeg|mpg|avi)$");
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static String xtream(String server, String username, String password) {
        String base = PlaylistParser.safeHttp(server);
        if (base.isEmpty() || username.trim().isEmpty() || password.isEmpty()) {
            throw new IllegalArgumentException(
                    "Enter the server address, username and password supplied by your provider.");
        }
        URI uri = URI.create(base);
        String path = uri.getPath();
        if (uri.getQuery() != null || (!path.isEmpty() && !path.equals("/")
                && !path.equals("/get.php") && !path.equals("/player_api.php"))) {
            throw new IllegalArgumentException(
                    "Use the provider’s server address, including its port if supplied.");
        }
        // Rebuilds the URL from scheme and raw authority, so any accepted path is dropped and a
        // port is kept; the username is trimmed, the password is used exactly as given.
        String root = uri.getScheme() + "://" + uri.getRawAuthority();
        return root + "/get.php?username=" + encode(username.trim()) + "&password=" + encode(password)
                + "&type=m3u_plus&output=ts";
    }
}
