/*
 * Stand-in for the app's update server, which can't be had here: GET /player-update.php
 * advertises a release and /player-update.php?file=<sha256> serves its APK, as UpdateClient asks.
 * It listens on 127.0.0.1 at a free port and computes its answers from a properties file, read
 * anew for each request: apk (the file's path, relative to the properties file), package,
 * version_code, version, notes, and paused=true to answer that updates are paused. Start it by
 * hand with
 *     java -cp <gson jar> stubs/servers/standin/UpdateServer.java <update.properties>
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Properties;

public final class UpdateServer {
    private final HttpServer server;
    private final Path settings;

    private UpdateServer(Path settings) throws IOException {
        this.settings = settings.toAbsolutePath();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/player-update.php", exchange -> {
            try { handle(exchange); } finally { exchange.close(); }
        });
        server.start();
    }

    public static UpdateServer start(Path settings) throws IOException { return new UpdateServer(settings); }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        System.out.println("Update stand-in at " + start(Paths.get(args[0])).url() + "/player-update.php");
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/player-update.php")) { send(exchange, 404, new byte[0]); return; }
        Properties release = new Properties();
        try (Reader reader = Files.newBufferedReader(settings)) { release.load(reader); }
        boolean paused = Boolean.parseBoolean(release.getProperty("paused"));
        byte[] apk = paused ? new byte[0] : Files.readAllBytes(settings.resolveSibling(release.getProperty("apk")));
        String sha256;
        try { sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)); }
        catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null && query.startsWith("file=")) {
            boolean current = !paused && query.equals("file=" + sha256);
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            send(exchange, current ? 200 : 409, current ? apk : new byte[0]);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("schema", 1);
        answer.addProperty("available", !paused);
        if (paused) answer.addProperty("reason", "paused");
        else {
            JsonObject details = new JsonObject();
            details.addProperty("package", release.getProperty("package"));
            details.addProperty("version", release.getProperty("version"));
            details.addProperty("version_code", Long.parseLong(release.getProperty("version_code")));
            details.addProperty("size", apk.length);
            details.addProperty("sha256", sha256);
            details.addProperty("notes", release.getProperty("notes", ""));
            details.addProperty("download_path", "/player-update.php?file=" + sha256);
            answer.add("release", details);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
