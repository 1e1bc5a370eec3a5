/*
 * Normalizes the stored "server" string by trimming it, removing trailing slashes and lower-casing
 * it, then hashes it with SHA-256. Only when the lowercase hex digest equals one of two fixed
 * fingerprints does it replace "server" with a fixed origin and return true; otherwise it returns
 * false and leaves the object unchanged.
 */
package com.lanleno.player;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Rewrites a stored server whose fingerprint matches a known origin to the current service origin. */
final class ServiceOrigin {
    static boolean migrate(JSONObject value) throws Exception {
        String normalized = value.optString("server", "").trim()
                .replaceAll("/+$", "").toLowerCase(Locale.ROOT);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] result = digest.digest(normalized.getBytes(StandardCharsets.UTF_8));
        StringBuilder fingerprint = new StringBuilder();
        // Masking with 0xff turns each signed byte into exactly two hex digits.
        for (byte item : result) fingerprint.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        String hex = fingerprint.toString();
        if (!hex.equals("d38f52ad62a7bccfeeedb8f2ad745d5eb0468b73d3fa648a8189edc722733605") &&
                !hex.equals("55e0906d33d646f0edf81fda4077ad73e4b21584e36068f3088dae4cdc8f2d72"))
            return false;
        value.put("server", "https://lumo.example");
        return true;
    }
}
