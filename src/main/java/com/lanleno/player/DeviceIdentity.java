/*
 * Derives device identity values from the Android ID using SHA-256. recoveryToken hashes a fixed
 * label, the package name and the normalised Android ID into 64 lowercase hex characters, or
 * returns "" when the ID is unusable. ensure creates "app_mac" and "device_key" from that token
 * only when both are absent, validates them when present, and stores the token. It returns whether
 * the configuration changed.
 */
package com.lanleno.player;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Derives a reproducible, locally administered device identity from the Android ID. */
final class DeviceIdentity {
    private DeviceIdentity() {}

    static String recoveryToken(Context context) {
        try {
            return recoveryToken(
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                    context.getPackageName());
        } catch (Exception e) {
            // Any failure while reading the ID yields "". ensure then refuses to create a new
            // identity.
            return "";
        }
    }

    static String recoveryToken(String androidId, String packageName) {
        String id = androidId == null ? "" : androidId.trim().toLowerCase(Locale.ROOT);
        // Rejects IDs that are not 1–16 hex characters, all zeros, or this one listed value.
        if (!id.matches("[0-9a-f]{1,16}") || id.matches("0+") || id.equals("9774d56d682e549c")) {
            return "";
        }
        // SHA-256 gives 32 bytes, so the result is always 64 lowercase hex characters.
        return hex(digest("lanleno-device-recovery-v1\n" + packageName + "\n" + id));
    }

    static boolean ensure(JSONObject configuration, String recoveryToken) throws Exception {
        boolean changed = false;
        String existingMac = configuration.optString("app_mac");
        String existingKey = configuration.optString("device_key");
        if (existingMac.isEmpty() && existingKey.isEmpty()) {
            if (!recoveryToken.matches("[a-f0-9]{64}")) {
                throw new IOException("This device could not provide its saved identity. Restart the device and try again.");
            }
            byte[] macDigest = digest("lanleno-app-mac-v1\n" + recoveryToken);
            // Sets bit 0x02 and clears bit 0x01 of the first byte, making a locally administered
            // unicast MAC. For example, 0x5D becomes 0x5E.
            macDigest[0] = (byte) ((macDigest[0] | 0x02) & 0xFE);
            StringBuilder mac = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                if (i > 0) mac.append(':');
                // The first six digest bytes become uppercase pairs joined by colons, for example
                // "5E:12:AB:00:7F:C3".
                mac.append(String.format(Locale.ROOT, "%02X", macDigest[i] & 0xFF));
            }

            byte[] keyDigest = digest("lanleno-device-key-v1\n" + recoveryToken);
            long value = 0;
            // The first four bytes are read big-endian into a non-negative long (0 to 2^32-1).
            // Adding 100000 + value % 900000 then yields 100000–999999; for example, 1234567 gives
            // 434567.
            for (int i = 0; i < 4; i++) value = (value << 8) | (keyDigest[i] & 0xFF);
            configuration.put("app_mac", mac.toString());
            configuration.put("device_key", String.valueOf(100000 + (value % 900000L)));
            changed = true;
        } else if (!existingMac.matches("(?i)(?:[a-f0-9]{2}:){5}[a-f0-9]{2}")
                || !existingKey.matches("(?:[0-9]{6}|[A-Fa-f0-9]{16})")) {
            throw new IOException("Your saved device details could not be read. They have been kept for recovery.");
        }
        // An empty token never overwrites a stored one, and an unchanged token does not count as a
        // change.
        if (!recoveryToken.isEmpty() && !recoveryToken.equals(configuration.optString("recovery_token"))) {
            configuration.put("recovery_token", recoveryToken);
            changed = true;
        }
        return changed;
    }

    private static byte[] digest(String value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // SHA-256 is a required platform algorithm, so the checked exception is wrapped as
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte b : bytes) value.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return value.toString();
    }
}
