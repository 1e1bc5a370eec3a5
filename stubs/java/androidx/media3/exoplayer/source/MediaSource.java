// Stand-in for androidx.media3 (not served here): only the members this app calls; it decodes and draws nothing.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;

public final class MediaSource {
    private final DataSource.Factory dataSourceFactory;
    private final MediaItem mediaItem;

    MediaSource(DataSource.Factory dataSourceFactory, MediaItem mediaItem) {
        this.dataSourceFactory = dataSourceFactory;
        this.mediaItem = mediaItem;
    }

    // Used by the stand-in ExoPlayer on a background thread: opens the item's URI, reads the first
    // bytes and throws away what it read.
    public void load() throws IOException {
        if (mediaItem.localConfiguration == null) throw new IOException("The media item has no URI.");
        DataSource source = dataSourceFactory.createDataSource();
        try {
            source.open(new DataSpec(mediaItem.localConfiguration.uri));
            source.read(new byte[4096], 0, 4096);
        } finally {
            try { source.close(); } catch (IOException ignored) { }
        }
    }
}
