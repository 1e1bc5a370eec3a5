// Stand-in for androidx.media3 (not served here): only the members this app calls; it decodes and draws nothing.
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultHttpDataSource implements HttpDataSource {
    public static final class Factory implements DataSource.Factory {
        private int connectTimeoutMs = 8_000;
        private int readTimeoutMs = 8_000;
        private String userAgent;
        private Map<String, String> requestProperties = Collections.emptyMap();

        public Factory setConnectTimeoutMs(int connectTimeoutMs) { this.connectTimeoutMs = connectTimeoutMs; return this; }
        public Factory setReadTimeoutMs(int readTimeoutMs) { this.readTimeoutMs = readTimeoutMs; return this; }
        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }

        // Cross-protocol redirects are never followed whatever is passed here: HttpURLConnection
        // follows only redirects that keep the protocol.
        public Factory setAllowCrossProtocolRedirects(boolean allow) { return this; }

        // Replaces the earlier properties; later changes to the given map are not seen.
        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            requestProperties = new HashMap<>(properties);
            return this;
        }

        @Override public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(connectTimeoutMs, readTimeoutMs, userAgent, requestProperties);
        }
    }

    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final String userAgent;
    private final Map<String, String> requestProperties;
    private HttpURLConnection connection;
    private InputStream input;

    private DefaultHttpDataSource(int connectTimeoutMs, int readTimeoutMs, String userAgent,
            Map<String, String> requestProperties) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.userAgent = userAgent;
        this.requestProperties = requestProperties;
    }

    // No transfer events are reported.
    @Override public void addTransferListener(TransferListener transferListener) {}

    @Override public long open(DataSpec dataSpec) throws IOException {
        // Only the URI is used, since DataSpec here carries nothing else; media3 also requests a
        // position and length with a Range header.
        URLConnection opened = new URL(dataSpec.uri.toString()).openConnection();
        if (!(opened instanceof HttpURLConnection)) throw new IOException("Not an HTTP URI: " + dataSpec.uri);
        connection = (HttpURLConnection) opened;
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setInstanceFollowRedirects(true);
        for (Map.Entry<String, String> property : requestProperties.entrySet())
            connection.setRequestProperty(property.getKey(), property.getValue());
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        // Connection failures and timeouts leave here as plain IOExceptions; media3 wraps them in
        // HttpDataSourceException.
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            String message = connection.getResponseMessage();
            close();
            // The error body and the response headers are not read or passed on, unlike media3.
            throw new InvalidResponseCodeException(code, message, dataSpec);
        }
        input = connection.getInputStream();
        long length = connection.getContentLengthLong();
        return length < 0 ? C.LENGTH_UNSET : length;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        int read = input.read(buffer, offset, length);
        return read < 0 ? C.RESULT_END_OF_INPUT : read;
    }

    @Override public Uri getUri() {
        return connection == null ? null : Uri.parse(connection.getURL().toString());
    }

    @Override public Map<String, List<String>> getResponseHeaders() {
        return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
    }

    // Safe to call when open() failed or never ran.
    @Override public void close() throws IOException {
        try {
            if (input != null) input.close();
        } finally {
            input = null;
            if (connection != null) connection.disconnect();
            connection = null;
        }
    }
}
