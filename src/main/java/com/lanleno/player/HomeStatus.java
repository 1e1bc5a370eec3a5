/*
 * Turns raw account and playlist fields into short display labels, and decides whether playback
 * progress is worth resuming. activation maps a status string, plus plan and end date, to text.
 * date and playlistExpiry normalise ISO-style dates or epoch numbers into "d MMM yyyy" with UK
 * formatting. Input that cannot be parsed is caught and yields an empty string or a fallback label
 * instead of an exception.
 */
package com.lanleno.player;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import java.util.Locale;

public final class HomeStatus {
    private HomeStatus() {}

    public static String activation(String status, String plan, String accessUntil) {
        // A null status throws in the string switch. Any unlisted status falls through to "Not
        // connected".
        switch (status) {
            case "active":
                if ("lifetime".equals(plan)) return "App activation · Lifetime";
                String until = date(accessUntil);
                String label = "trial".equals(plan) ? "App trial" : "App activation";
                // When accessUntil is missing or cannot be parsed, date returns "" and the label
                // ends in " · Active" instead of an end date.
                return label + (until.isEmpty() ? " · Active" : " · Until " + until);
            case "linked": return "App activation · Setup in progress";
            case "pending":
            case "pairing_expired": return "App activation · Awaiting setup";
            case "expired": return "App activation · Expired";
            case "suspended":
            case "blocked": return "App activation · Blocked";
            case "revoked": return "App activation · Revoked";
            case "playlist_unavailable": return "App activation · Playlist unavailable";
            default: return "App activation · Not connected";
        }
    }

    public static String date(String value) {
        // Only the first ten characters are parsed, so a timestamp with a time part is cut down to
        // its yyyy-MM-dd prefix.
        if (value == null || value.length() < 10) return "";
        // Locale.UK keeps the format day-first with English month abbreviations whatever the
        // device locale is. Parse errors are RuntimeExceptions and are caught.
        try { return LocalDate.parse(value.substring(0, 10)).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK)); }
        catch (RuntimeException ignored) { return ""; }
    }

    public static String playlistExpiry(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "Playlist expiry · Not supplied";
        }
        String raw = value.trim();
        if (raw.equals("0")) {
            return "Playlist expiry · No expiry";
        }
        try {
            // At most 16 digits always fits in a long, so parseLong cannot overflow here.
            if (raw.matches("[0-9]{1,16}")) {
                long time = Long.parseLong(raw);
                // Values above 100000000000 are taken as milliseconds, so 250000000000 becomes
                // 250000000 seconds.
                if (time > 100000000000L) {
                    time /= 1000L;
                }
                // Zero written with extra digits, such as "00", fails this check and falls through
                // to "Not supplied".
                if (time > 0L) {
                    // Converted in the device's default time zone, so the shown day can differ
                    // between zones.
                    return "Playlist expiry · " + Instant.ofEpochSecond(time)
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate()
                        .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK));
                }
            } else {
                // Non-numeric input is handled by date, which returns "" when it cannot parse the
                // first ten characters.
                String normalized = date(raw);
                if (!normalized.isEmpty()) {
                    return "Playlist expiry · " + normalized;
                }
            }
        } catch (RuntimeException ignored) { }
        return "Playlist expiry · Not supplied";
    }

    public static boolean resumable(StreamItem item, long progress) {
        // Resumable only when the kind is not "Live", the category and series ids are both empty,
        // and progress exceeds 30000.
        return !"Live".equals(item.kind)
            && item.categoryId.isEmpty()
            && item.seriesId.isEmpty()
            && progress > 30000L;
    }
}
