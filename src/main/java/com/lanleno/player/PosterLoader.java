package com.lanleno.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Loads artwork off the main thread into recycled image views. The url a view currently wants is
 * kept in its tag, and a finished download is only shown while the tag still holds that url.
 */
public final class PosterLoader {
    /** Decoded artwork is subsampled until neither edge exceeds this many pixels. */
    private static final int MAX_EDGE = 512;
    /** Larger downloads are abandoned. */
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    private static final int TIMEOUT = 10_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newFixedThreadPool(3, task -> {
        Thread thread = new Thread(task, "poster-loader");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    /**
     * Sized in bytes: an eighth of the heap, never more than 32 MB. For example, a 256 MB heap
     * gives 32 MB, about 128 full 512x512 images.
     */
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32L * 1024 * 1024)) {
        @Override protected int sizeOf(String url, Bitmap bitmap) { return bitmap.getByteCount(); }
    };
    private volatile boolean closed;

    /**
     * Call on the main thread on every bind. An empty url, a url that is not http(s), or an http
     * url while allowHttp is false clears the image and fetches nothing.
     */
    public void load(ImageView view, String url, boolean allowHttp) {
        String wanted = url == null ? "" : url.trim();
        if (!allowed(wanted, allowHttp)) {
            view.setTag(null);
            view.setImageDrawable(null);
            return;
        }
        view.setTag(wanted);
        Bitmap cached = memory.get(wanted);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // The old picture goes at once, so a recycled card never shows another item's artwork.
        view.setImageDrawable(null);
        if (closed) return;
        try {
            workers.execute(() -> fetch(view, wanted));
        } catch (RejectedExecutionException ignored) {
            // close() ran; nothing more is loaded.
        }
    }

    /** Empties the memory cache. Views keep what they already show. */
    public void clear() {
        memory.evictAll();
    }

    /** Stops the workers; later loads only clear or use the cache. */
    public void close() {
        closed = true;
        workers.shutdownNow();
        main.removeCallbacksAndMessages(null);
        memory.evictAll();
    }

    private static boolean allowed(String url, boolean allowHttp) {
        return url.regionMatches(true, 0, "https://", 0, 8)
                || allowHttp && url.regionMatches(true, 0, "http://", 0, 7);
    }

    private void fetch(ImageView view, String url) {
        // A view rebound while this task waited has a newer task of its own. The tag was set
        // before this task was submitted, so the read here sees that value or a later one.
        if (closed || !url.equals(view.getTag())) return;
        Bitmap bitmap = memory.get(url);
        if (bitmap == null) {
            try {
                bitmap = decode(download(url));
            } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
                return;
            }
            if (bitmap == null) return;
            memory.put(url, bitmap);
        }
        Bitmap result = bitmap;
        main.post(() -> {
            if (!closed && url.equals(view.getTag())) view.setImageBitmap(result);
        });
    }

    /** HttpURLConnection follows redirects only within one protocol, so https stays https. */
    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) throw new IOException("HTTP " + status);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(16 * 1024);
                byte[] buffer = new byte[16 * 1024];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    if (out.size() + read > MAX_BYTES) throw new IOException("Too large");
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Returns null when the bytes are not an image Android can decode. */
    private static Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        // Powers of two: a 1920x1080 image uses 4 and decodes at 480x270.
        int edge = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (edge / sample > MAX_EDGE) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
