// Stand-in for androidx.media3 (not served here): only the members this app calls; it decodes and draws nothing.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    void addTransferListener(TransferListener transferListener);

    // Returns the length of the data, or C.LENGTH_UNSET when it is not known.
    long open(DataSpec dataSpec) throws IOException;

    // Returns C.RESULT_END_OF_INPUT at the end of the data.
    int read(byte[] buffer, int offset, int length) throws IOException;

    Uri getUri();

    default Map<String, List<String>> getResponseHeaders() { return Collections.emptyMap(); }

    void close() throws IOException;
}
