/*
 * Holds one playlist entry as mutable public fields and derives an identifier from its URL: key()
 * returns the lowercase hex SHA-256 of the URL's UTF-8 bytes, recomputed only when url has changed
 * since the last call.
 */
package com.lanleno.player;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class StreamItem {
    public String name;
    public String url;
    public String group;
    public String kind;
    public String tvgId;
    public String seriesId = "";
    public String parentSeriesId = "";
    public String categoryId = "";
    public String parentCategoryId = "";
    public String streamId = "";
    public String plot = "";
    public String genre = "";
    public String year = "";
    public String rating = "";
    public String duration = "";
    public String cast = "";
    public String backdrop = "";
    public int season;
    public int episode;
    public String userAgent = "";
    public String referer = "";
    public String origin = "";
    public String cookie = "";
    public String mimeType = "";
    public String artwork = "";
    /**
     * cachedUrl records which url cachedKey was computed from; both start null, so the first key()
     * call always hashes.
     */
    private String cachedUrl;
    private String cachedKey;

    public StreamItem(String name, String url, String group, String kind, String tvgId) {
        this.name = name;
        this.url = url;
        this.group = group;
        this.kind = kind;
        this.tvgId = tvgId;
    }

    /**
     * Synchronized so concurrent callers see a matching cachedUrl and cachedKey pair; items with
     * equal URLs get equal 64-character keys.
     */
    public synchronized String key() {
        if (!url.equals(cachedUrl) || cachedKey == null) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(url.getBytes(StandardCharsets.UTF_8));
                char[] hex = "0123456789abcdef".toCharArray();
                char[] out = new char[digest.length * 2];
                for (int i = 0; i < digest.length; i++) {
                    // Masks the signed byte to 0..255: byte -93 becomes 163, written as hex[10]
                    // 'a' then hex[3] '3'.
                    int value = digest[i] & 0xff;
                    out[i * 2] = hex[value >>> 4];
                    out[i * 2 + 1] = hex[value & 0x0f];
                }
                cachedKey = new String(out);
                cachedUrl = url;
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }
        return cachedKey;
    }

}
