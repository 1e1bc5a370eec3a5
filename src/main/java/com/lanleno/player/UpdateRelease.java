/*
 * Holds one advertised release and builds it from the server's JSON, rejecting anything outside
 * narrow formats and ranges. parse returns a Check that either marks updates as paused with no
 * release or carries a validated release. Every malformed case is collapsed into one IOException.
 * The download path is derived locally from the hash, and the server's own copy must match it
 * exactly.
 */
package com.lanleno.player;

import java.io.IOException;

import org.json.JSONObject;

/** A strictly validated release advertised by the update server. */
final class UpdateRelease {
    /**
     * 64 MiB upper bound on an advertised APK size.
     */
    static final long MAX_BYTES = 64L * 1024 * 1024;

    final String packageName, version, sha256, notes, downloadPath;
    final long versionCode, size;

    UpdateRelease(String packageName, String version, long versionCode,
            long size, String sha256, String notes) {
        this.packageName = packageName;
        this.version = version;
        this.versionCode = versionCode;
        this.size = size;
        this.sha256 = sha256;
        this.notes = notes;
        // parse validates sha256 as 64 lowercase hex characters before construction, so the query
        // value needs no escaping.
        this.downloadPath = "/player-update.php?file=" + sha256;
    }

    /**
     * release is null exactly when paused is true.
     */
    static final class Check {
        final UpdateRelease release;
        final boolean paused;
        Check(UpdateRelease release, boolean paused) {
            this.release = release;
            this.paused = paused;
        }
    }

    static Check parse(String body, String expectedPackage) throws IOException {
        try {
            JSONObject document = new JSONObject(body);
            // schema must be exactly 1, and available must be a real JSON boolean, not a string
            // such as "true".
            if (document.getInt("schema") != 1
                    || !(document.get("available") instanceof Boolean)) {
                throw new IllegalArgumentException();
            }
            if (!document.getBoolean("available")) {
                String reason = document.optString("reason");
                // An unavailable reply is accepted only with reason "paused"; a missing reason
                // reads as "" and is rejected.
                if (!reason.equals("paused")) {
                    throw new IllegalArgumentException();
                }
                return new Check(null, true);
            }
            JSONObject release = document.getJSONObject("release");
            String packageName = release.getString("package");
            String version = release.getString("version");
            String sha = release.getString("sha256");
            String notes = release.optString("notes", "");
            long code = release.getLong("version_code");
            long size = release.getLong("size");
            // getLong would coerce values such as 3.0 or "3", so integer() checks the raw JSON
            // types. The version must be 1 to 60 characters starting with a letter or digit, and
            // version_code stays below Integer.MAX_VALUE.
            if (!expectedPackage.equals(packageName)
                    || !version.matches("[A-Za-z0-9][A-Za-z0-9._+\\-]{0,59}")
                    || !sha.matches("[a-f0-9]{64}")
                    || !integer(release.get("version_code"))
                    || !integer(release.get("size"))
                    || code < 1 || code > 2_100_000_000
                    || size < 1 || size > MAX_BYTES
                    || notes.length() > 1_200) {
                throw new IllegalArgumentException();
            }
            UpdateRelease parsed = new UpdateRelease(
                    packageName, version, code, size, sha, notes);
            if (!parsed.downloadPath.equals(release.getString("download_path"))) {
                throw new IllegalArgumentException();
            }
            return new Check(parsed, false);
        } catch (Exception exception) {
            throw new IOException("The update information could not be verified. Please try again later.");
        }
    }

    /**
     * Strictly greater, so the same version code is not treated as newer.
     */
    boolean newerThan(long installedCode) { return versionCode > installedCode; }

    private static boolean integer(Object value) {
        return value instanceof Integer || value instanceof Long;
    }
}
