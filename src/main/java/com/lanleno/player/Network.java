/*
 * Turns a playlist or stream address into either a downloaded text body or a marker that the
 * address is itself playable media, and separately guesses a stream's format. fetch resolves the
 * input to a StreamItem, then follows redirects by hand through open so that every hop gets a
 * transport check and, on a change of origin, loses its cookie, origin and referer. A 2xx body is
 * passed to read, which caps the size, enforces the deadline and picks a text encoding. detect
 * makes the same kind of requests with shorter timeouts and returns an empty string on any
 * failure. Download.playlist hands the result to PlaylistParser.
 */
package com.lanleno.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public final class Network {
    /**
     * Carries the HTTP status so callers can tell a 401 or 403 rejection from other non-2xx
     * failures, which all share this type.
     */
    public static final class HttpError extends IOException {
        public final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Either a direct stream (direct is true, url is the caller's original input, body is empty)
     * or a fetched body whose url is the final address after redirects, which PlaylistParser.parse
     * receives alongside the body.
     */
    public static final class Download {
        public StreamItem request;
        public String body = "";
        public String url = "";
        public String mime = "";
        public boolean direct;

        public PlaylistParser.Result playlist() throws IOException {
            PlaylistParser.Result result = direct ? PlaylistParser.direct(url, "Stream", mime) : PlaylistParser.parse(body, url);
            // A single playable entry inherits the request headers of the source link
            if (request != null && result.items.size() == 1 && (direct || !result.items.get(0).mimeType.isEmpty())) {
                StreamItem item = result.items.get(0);
                item.userAgent = request.userAgent;
                item.referer = request.referer;
                item.origin = request.origin;
                item.cookie = request.cookie;
            }
            return result;
        }
    }

    /**
     * Ends at the first hop that is RTSP or known media by its address, or at the first 2xx
     * response; each request uses 15-second connect and read timeouts.
     */
    public static Download fetch(String input, boolean allowInsecure) throws IOException {
        StreamItem request = PlaylistParser.stream(input, "", "Stream", "Streams", "", "");
        if (request == null) throw new IOException("Enter a supported playlist or stream address.");
        String next = request.url;
        // The 60-second budget starts before the first request, but it is only checked inside read
        // while the body streams.
        long deadline = System.currentTimeMillis() + 60_000;
        // hops runs from 0 to 5, giving six requests, so at most five redirects are followed
        // before the error below.
        for (int hops = 0; hops <= 5; ++hops) {
            if (next.isEmpty()) throw new IOException("The provider returned an unsupported address.");
            // Checked on every hop, so an https link that redirects to http is refused unless
            // insecure transport is allowed.
            checkTransport(next, allowInsecure);
            if (next.startsWith("rtsp:") || StreamFormat.knownMedia(next)) {
                Download direct = new Download();
                direct.request = request;
                // The original input is returned even after redirects, and mime stays empty.
                direct.url = input;
                direct.direct = true;
                return direct;
            }
            HttpURLConnection connection = open(next, request, 15_000);
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status <= 399) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("The provider returned an incomplete redirect.");
                    String previous = next;
                    // A relative Location is resolved against the current address; if safeHttp
                    // yields an empty string, the next loop pass reports an unsupported address.
                    next = PlaylistParser.safeHttp(new URL(new URL(next), location).toString());
                    // Credentials and headers are not passed on to another origin
                    if (!sameOrigin(previous, next)) {
                        // The user agent is kept; only credential-like headers are cleared, and
                        // they stay cleared for every later hop, even one that returns to the
                        // first origin.
                        request.cookie = "";
                        request.origin = "";
                        request.referer = "";
                    }
                    continue;
                }
                if (status == 401 || status == 403) throw new HttpError(status, "The provider rejected this link. Check your credentials or subscription.");
                if (status < 200 || status > 299) throw new HttpError(status, "The provider returned HTTP " + status + ". Please try again later.");
                String type = connection.getContentType() == null ? "" : connection.getContentType().toLowerCase(Locale.ROOT);
                Download download = new Download();
                download.request = request;
                download.url = next;
                // The type is lowercased first, so "audio/x-mpegurl" or "audio/x-scpls" is still
                // read as a playlist, while "video/mp4" is treated as direct media.
                if ((type.startsWith("video/") || type.startsWith("audio/")) && !type.contains("mpegurl") && !type.contains("scpls")) {
                    download.url = input;
                    download.direct = true;
                    return download;
                }
                // An unknown length is reported as -1 and passes here; read then enforces the same
                // cap while streaming.
                if (connection.getContentLength() > 10 * 1024 * 1024) throw new IOException("Playlist is too large. Maximum size is 10 MB.");
                try (InputStream raw = connection.getInputStream();
                     InputStream stream = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(raw) : raw) {
                    download.body = read(stream, deadline);
                    return download;
                }
            } finally {
                // Runs on every exit, including the redirect continue, so each hop's connection is
                // released before the next one opens.
                connection.disconnect();
            }
        }
        throw new IOException("The provider redirected too many times.");
    }

    public static void checkTransport(String url, boolean allowInsecure) throws IOException {
        // Anything other than https, including http and rtsp, needs allowInsecure.
        if (!url.startsWith("https:") && !allowInsecure)
            throw new IOException("This provider uses HTTP or RTSP. Enable unencrypted provider streams in Settings if you trust the provider.");
    }

    private static boolean sameOrigin(String first, String second) {
        try {
            URI a = URI.create(first);
            URI b = URI.create(second);
            return java.util.Objects.equals(a.getScheme(), b.getScheme())
                && java.util.Objects.equals(a.getHost(), b.getHost())
                && a.getPort() == b.getPort();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Automatic redirects are off so that the callers can vet each Location themselves.
     */
    private static HttpURLConnection open(String address, StreamItem request, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestProperty("User-Agent", request.userAgent.isEmpty() ? "SampleClient/1.0" : request.userAgent);
        if (!request.referer.isEmpty()) connection.setRequestProperty("Referer", request.referer);
        if (!request.origin.isEmpty()) connection.setRequestProperty("Origin", request.origin);
        if (!request.cookie.isEmpty()) connection.setRequestProperty("Cookie", request.cookie);
        connection.setRequestProperty("Accept", "application/vnd.apple.mpegurl, application/dash+xml, audio/x-mpegurl, text/plain, */*");
        return connection;
    }

    /**
     * Tries cheap checks first: an explicit mime type, then an RTSP or known-media address (which
     * returns an empty string), then sniffing the address, and only then the network with 5-second
     * timeouts.
     */
    public static String detect(StreamItem request, boolean allowInsecure) {
        if (!request.mimeType.isEmpty()) return request.mimeType;
        if (request.url.startsWith("rtsp:") || StreamFormat.knownMedia(request.url)) return "";
        String sniffed = StreamFormat.detect(request.url, "", "");
        if (!sniffed.isEmpty()) return sniffed;
        String next = request.url;
        // Up to four requests; unlike fetch, a cross-origin redirect ends the probe instead of
        // clearing headers.
        for (int hops = 0; hops < 4; ++hops) {
            try {
                checkTransport(next, allowInsecure);
                HttpURLConnection connection = open(next, request, 5_000);
                try {
                    int status = connection.getResponseCode();
                    if (status >= 300 && status < 400) {
                        String previous = next;
                        next = PlaylistParser.safeHttp(new URL(new URL(next), connection.getHeaderField("Location")).toString());
                        if (next.isEmpty() || !sameOrigin(previous, next)) return "";
                        continue;
                    }
                    if (status < 200 || status >= 300) return "";
                    String type = connection.getContentType();
                    sniffed = StreamFormat.detect(next, type, "");
                    if (!sniffed.isEmpty()) return sniffed;
                    // A media type that StreamFormat could not classify returns an empty string
                    // without reading any of the media body.
                    if (type != null && (type.startsWith("video/") || type.startsWith("audio/"))) return "";
                    // Sniff the format from the first bytes of the body
                    try (InputStream stream = connection.getInputStream()) {
                        byte[] buffer = new byte[1024];
                        // A single read may return fewer than 1024 bytes; the sniff uses whatever
                        // that first read yields, decoded as UTF-8.
                        int read = stream.read(buffer);
                        return StreamFormat.detect(next, type, read > 0 ? new String(buffer, 0, read, StandardCharsets.UTF_8) : "");
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
                // Every failure, including a refused transport or a malformed redirect, becomes an
                // unknown format rather than an error.
                return "";
            }
        }
        return "";
    }

    /**
     * The interrupt, deadline and size checks run after each chunk arrives, so a stalled read is
     * bounded only by the stream's own read timeout.
     */
    public static String read(InputStream stream, long deadline) throws IOException {
        if (stream == null) throw new IOException("The selected file cannot be opened.");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) throw new IOException("Import cancelled.");
            if (System.currentTimeMillis() > deadline) throw new IOException("The playlist took too long to load. Try again.");
            // 10 * 1024 * 1024 is 10,485,760 bytes, and the check runs before writing, so the
            // buffer never grows past it.
            if (output.size() + read > 10 * 1024 * 1024) throw new IOException("Playlist is too large. Maximum size is 10 MB.");
            output.write(buffer, 0, read);
        }
        byte[] data = output.toByteArray();
        // UTF-16 byte order mark in either byte order
        if (data.length >= 2 && (data[0] == (byte) 0xFF && data[1] == (byte) 0xFE || data[0] == (byte) 0xFE && data[1] == (byte) 0xFF))
            return new String(data, StandardCharsets.UTF_16);
        // Strict UTF-8 is tried first; any malformed sequence makes the decoder throw, and the
        // bytes are then read as windows-1252.
        try {
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data))
                .toString();
        } catch (java.nio.charset.CharacterCodingException ignored) {
            return new String(data, Charset.forName("windows-1252"));
        }
    }
}
