/*
 * Posts JSON activation and status requests to "/api/player.php" at an HTTPS server root and
 * returns the parsed reply only when its "ok" field is true. The address is first normalised with
 * PlaylistParser.safeHttp and must have no query and no path beyond "/". HTTP failures become
 * IOExceptions, with 429 and 401 raised as ServiceError carrying the status. status builds its
 * body from stored activation fields and sends it through a Transport, which is request by
 * default.
 */
package com.lanleno.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** HTTPS activation/status JSON client. */
public final class DeviceClient {
    /**
     * Used by status when the activation has no "server" value.
     */
    public static final String DEFAULT_SERVER = "https://player.example";

    /**
     * Carries the HTTP status so callers can tell rate limiting (429) and stale pairing (401)
     * apart from other IOExceptions.
     */
    public static final class ServiceError extends IOException {
        public final int status;
        ServiceError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Lets status send through something other than the network call. The public overload passes
     * request.
     */
    interface Transport {
        JSONObject request(String server, JSONObject request) throws Exception;
    }

    public static JSONObject request(String server, JSONObject body) throws Exception {
        String safe = PlaylistParser.safeHttp(server);
        if (!safe.startsWith("https://")) throw new IOException("Activation needs a secure HTTPS server address.");
        URI parsed = URI.create(safe);
        if (parsed.getRawQuery() != null || (!parsed.getPath().isEmpty() && !parsed.getPath().equals("/"))) {
            throw new IOException("Use the website address without a page path.");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(safe.replaceAll("/+$", "") + "/api/player.php").openConnection();
        // Redirects are not followed, so any 3xx status falls through to the generic non-200 error
        // below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(12000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "LanlenoPlayer/1.0");
        try {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // The exact UTF-8 byte length is declared so the body is streamed without buffering.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            int code = connection.getResponseCode();
            if (code == 429) throw new ServiceError(code, "Please wait a minute before checking again.");
            if (code == 401) throw new ServiceError(code, "Device pairing needs to be refreshed. Choose Reconnect in device details.");
            if (code != 200) throw new IOException("The activation service is unavailable. Check the server address and website update.");
            String text;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked before writing, so replies up to exactly 65536 bytes are accepted
                    // and anything longer fails.
                    if (out.size() + read > 65536) throw new IOException("Unexpected activation response.");
                    out.write(buffer, 0, read);
                }
                text = out.toString("UTF-8");
            }
            JSONObject reply = new JSONObject(text);
            // A missing or false "ok" is treated as failure even with HTTP 200.
            if (!reply.optBoolean("ok")) throw new IOException("The activation request could not be completed.");
            return reply;
        } finally {
            // Runs on every path, including the error throws above.
            connection.disconnect();
        }
    }

    public static JSONObject status(JSONObject activation) throws Exception {
        return status(activation, DeviceClient::request);
    }

    static JSONObject status(JSONObject activation, Transport transport) throws Exception {
        // getString below throws if "device_id" or "token" is missing. The empty-token case is
        // caught here first with a readable message.
        if (activation.optString("token").isEmpty()) throw new IOException("Pair this device first.");
        JSONObject body = new JSONObject();
        body.put("action", "status");
        body.put("key_format", 6);
        body.put("device_id", activation.getString("device_id"));
        body.put("token", activation.getString("token"));
        recovery(activation, body);
        return transport.request(activation.optString("server", DEFAULT_SERVER), body);
    }

    static void recovery(JSONObject activation, JSONObject body) throws Exception {
        String recovery = activation.optString("recovery_token");
        // Only an exact 64-character lowercase hex token is sent, together with identity_version
        // 2. Otherwise the body is left unchanged.
        if (!recovery.matches("[a-f0-9]{64}")) return;
        body.put("identity_version", 2);
        body.put("recovery_token", recovery);
    }
}
