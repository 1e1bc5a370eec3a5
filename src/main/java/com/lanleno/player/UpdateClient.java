/*
 * Checks a fixed HTTPS origin for a published release, streams its APK to disk under size, time
 * and SHA-256 limits, and compares the result with the installed app's identity and signing
 * certificates. check fetches the metadata and hands it to UpdateRelease.parse. download writes to
 * a temporary file, hashing as it goes, and renames the file into place only after its length and
 * hash match. verifyPackage reads both packages through PackageManager for verifyIdentity. The
 * active field holds the connection of the request in progress, so cancel on another thread can
 * abort it.
 */
package com.lanleno.player;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/** Talks to the update endpoint and streams verified APK bytes to disk. */
final class UpdateClient {
    /**
     * Every request path is appended to this origin.
     */
    static final String ORIGIN = "https://norvaleplayer.example";

    /**
     * Connection factory that a caller can replace; the no-argument constructor uses
     * URL.openConnection.
     */
    interface Connections { HttpURLConnection open(URL url) throws IOException; }

    private final Connections connections;
    /**
     * Volatile, so cancel on another thread sees the connection the worker thread just opened.
     * open sets it and each request's finally block clears it.
     */
    private volatile HttpURLConnection active;

    UpdateClient() {
        this(url -> (HttpURLConnection) url.openConnection());
    }

    UpdateClient(Connections connections) {
        this.connections = connections;
    }

    /**
     * Aborts the request in progress, if any; with no active request it does nothing.
     */
    void cancel() {
        HttpURLConnection connection = active;
        if (connection != null) connection.disconnect();
    }

    /**
     * Redirects are disabled, so a 3xx reply fails the HTTP_OK checks instead of leaving the
     * origin. Asking for identity encoding keeps Content-Length equal to the bytes that are
     * counted and hashed.
     */
    private HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = connections.open(new URL(ORIGIN + path));
        active = connection;
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(15_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "NorvalePlayer/1.0.0-beta.14");
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    /**
     * The only way to cancel here is cancel() or a thread interrupt, because the supplier passed
     * to checkCancelled always returns false. There is a 20-second overall deadline.
     */
    UpdateRelease.Check check(String packageName) throws IOException {
        HttpURLConnection connection = open("/player-update.php");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Could not check for updates. Check your connection and try again.");
            }
            // A declared length is rejected early. The header may be missing (-1), so the running
            // check below is still needed.
            if (contentLength(connection) > 32 * 1024) {
                throw new IOException("The update information is too large.");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            long deadline = System.currentTimeMillis() + 20_000;
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    checkCancelled(() -> false, deadline);
                    // With 30,000 bytes already buffered, a 4096-byte chunk would reach 34,096,
                    // which is over 32,768, so the request fails before the chunk is stored.
                    if (bytes.size() + read > 32 * 1024) {
                        throw new IOException("The update information is too large.");
                    }
                    bytes.write(chunk, 0, read);
                }
            }
            return UpdateRelease.parse(bytes.toString(StandardCharsets.UTF_8.name()), packageName);
        } finally {
            // Runs on success and failure alike, so the connection is released and cancel no
            // longer targets it.
            connection.disconnect();
            active = null;
        }
    }

    /**
     * Returns the verified APK file. progress receives percentages from 0 to 100, and cancelled is
     * polled once per chunk.
     */
    File download(UpdateRelease release, File directory, BooleanSupplier cancelled,
            IntConsumer progress) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("There is not enough storage to prepare this update.");
        }
        File part = new File(directory, "download.part");
        File output = new File(directory, "lanleno-update.apk");
        // A file already saved with the right size and hash is reused without downloading, and
        // progress jumps straight to 100.
        if (output.isFile() && matchesFile(output, release)) {
            progress.accept(100);
            return output;
        }
        // A stale or mismatched APK is deleted first, so it can't linger if this download fails.
        if (output.exists() && !output.delete()) {
            throw new IOException("Could not replace the previous update download.");
        }
        // Needs the release size plus 5 MiB of headroom, so a 40 MiB release needs at least 45 MiB
        // free.
        if (directory.getUsableSpace() < release.size + 5 * 1024 * 1024) {
            throw new IOException("Free some storage on this device, then try the update again.");
        }

        HttpURLConnection connection = open(release.downloadPath);
        try {
            int code = connection.getResponseCode();
            // A conflict gets its own message, telling the user to check again rather than retry the
            // same release.
            if (code == HttpURLConnection.HTTP_CONFLICT) {
                throw new IOException("The published update changed. Check for updates again.");
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("The update could not be downloaded. Please try again later.");
            }
            long length = contentLength(connection);
            // A missing header (-1) skips this check; the byte count below still enforces the
            // size.
            if (length >= 0 && length != release.size) {
                throw new IOException("The update download size could not be verified.");
            }
            MessageDigest digest = sha256();
            // Five-minute overall deadline, separate from the 15-second per-read timeout.
            long read = 0, deadline = System.currentTimeMillis() + 300_000;
            int lastPercent = -1;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream file = new FileOutputStream(part)) {
                byte[] chunk = new byte[32 * 1024];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    checkCancelled(cancelled, deadline);
                    read += count;
                    // The size is checked before writing, so the file never grows past
                    // release.size.
                    if (read > release.size) {
                        throw new IOException("The update download size could not be verified.");
                    }
                    file.write(chunk, 0, count);
                    digest.update(chunk, 0, count);
                    // The math is done in long to avoid overflow, and parse guarantees size >= 1.
                    // For example, 10 MiB of a 40 MiB release reports 25.
                    int percent = (int) (read * 100 / release.size);
                    // Reports only when the percentage changes, so there are at most about 101
                    // callbacks however many chunks arrive.
                    if (percent != lastPercent) {
                        progress.accept(percent);
                        lastPercent = percent;
                    }
                }
                // Force the bytes to disk before the rename publishes them.
                file.getFD().sync();
            }
            // A cancel that arrives after the last chunk still discards the download.
            checkCancelled(cancelled, deadline);
            // Both checks are needed: the hex form is lowercase, matching the pattern that parse
            // enforces on release.sha256.
            if (read != release.size || !hex(digest.digest()).equals(release.sha256)) {
                throw new IOException("The download could not be verified. Please try again.");
            }
            // The file is published under its final name only after it passes verification; any
            // old output was already deleted above.
            if (!part.renameTo(output)) {
                throw new IOException("Could not save the update on this device.");
            }
            return output;
        } finally {
            connection.disconnect();
            active = null;
            // After a successful rename the part file no longer exists; on any failure it is
            // removed here.
            if (part.exists()) part.delete();
        }
    }

    /**
     * Compares length first so files of the wrong size are never hashed. The interrupt check lets
     * the caller stop hashing a large file.
     */
    static boolean matchesFile(File file, UpdateRelease release) throws IOException {
        if (!file.isFile() || file.length() != release.size) return false;
        MessageDigest digest = sha256();
        try (InputStream input = new FileInputStream(file)) {
            byte[] chunk = new byte[32 * 1024];
            int count;
            while ((count = input.read(chunk)) != -1) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                digest.update(chunk, 0, count);
            }
        }
        return hex(digest.digest()).equals(release.sha256);
    }

    /**
     * Reads signer data with the flag suited to the platform level. A missing installed package
     * becomes an IOException, and an unparseable archive returns null, which verifyIdentity
     * rejects.
     */
    static void verifyPackage(Context context, File apk, UpdateRelease release) throws IOException {
        try {
            PackageManager packages = context.getPackageManager();
            @SuppressWarnings("deprecation")
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            PackageInfo installed = packages.getPackageInfo(context.getPackageName(), flags);
            PackageInfo candidate = packages.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            verifyIdentity(installed, candidate, release, Build.VERSION.SDK_INT);
        } catch (PackageManager.NameNotFoundException exception) {
            throw new IOException("The app identity could not be verified.");
        }
    }

    /**
     * The archive must have the same package name as the installed app and the release, a version
     * code equal to the release's and strictly above the installed one, and the release's version
     * name.
     */
    static void verifyIdentity(PackageInfo installed, PackageInfo candidate,
            UpdateRelease release, int sdkInt) throws IOException {
        if (candidate == null || installed == null
                || !installed.packageName.equals(candidate.packageName)
                || !release.packageName.equals(candidate.packageName)
                || code(candidate) != release.versionCode
                || code(candidate) <= code(installed)
                || !release.version.equals(candidate.versionName)) {
            throw new IOException("This download is not a newer update for this app.");
        }
        // ApplicationInfo.minSdkVersion exists only from API 24, so the running platform must be N
        // or newer before it is read. sdkInt is the device level it is compared against.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && sdkInt >= 24
                && candidate.applicationInfo != null
                && candidate.applicationInfo.minSdkVersion > sdkInt) {
            throw new IOException("This update needs a newer Android version than this device supports.");
        }
        Set<String> installedCerts = certificates(installed);
        Set<String> candidateCerts = certificates(candidate);
        // An empty installed set is rejected, so two packages with no readable certificates never
        // count as matching.
        if (installedCerts.isEmpty() || !installedCerts.equals(candidateCerts)) {
            throw new IOException("This update is not signed by the same Norvale publisher. Please contact support.");
        }
    }

    /**
     * On P and later the signers come from signingInfo, falling back to the legacy signatures
     * array when signingInfo is null. A null array gives an empty set.
     */
    private static Set<String> certificates(PackageInfo packageInfo) {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
            signatures = packageInfo.signingInfo.getApkContentsSigners();
        } else {
            signatures = packageInfo.signatures;
        }
        Set<String> values = new HashSet<>();
        if (signatures != null) {
            for (Signature signature : signatures) values.add(signature.toCharsString());
        }
        return values;
    }

    @SuppressWarnings("deprecation")
    static long code(PackageInfo packageInfo) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    /**
     * Cancellation is raised as InterruptedIOException, which sets it apart from other failures.
     * The deadline is checked only between chunks, so one blocked read can overrun it by up to the
     * read timeout.
     */
    private static void checkCancelled(BooleanSupplier cancelled, long deadline) throws IOException {
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Update cancelled.");
        }
        if (System.currentTimeMillis() > deadline) {
            throw new IOException("The update took too long to download. Please try again.");
        }
    }

    /**
     * Returns -1 when the header is missing. A non-numeric or negative value such as "abc" or "-5"
     * throws.
     */
    private static long contentLength(HttpURLConnection connection) throws IOException {
        String value = connection.getHeaderField("Content-Length");
        if (value == null) return -1;
        try {
            long length = Long.parseLong(value);
            if (length < 0) throw new NumberFormatException();
            return length;
        } catch (NumberFormatException exception) {
            throw new IOException("The update response size is invalid.");
        }
    }

    /**
     * SHA-256 is a required algorithm on Java platforms, so the checked exception is wrapped as
     * unchecked.
     */
    private static MessageDigest sha256() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
    }

    /**
     * Masking with 255 maps signed bytes to 0 to 255, so -1 becomes "ff" and 10 becomes "0a".
     */
    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte b : bytes) value.append(String.format(Locale.ROOT, "%02x", b & 255));
        return value.toString();
    }
}
