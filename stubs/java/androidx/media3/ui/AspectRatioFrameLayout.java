// Stand-in for androidx.media3 (not served here): only the members this app calls; it decodes and draws nothing.
package androidx.media3.ui;

// Only the resize-mode constants; nothing here lays out video.
public final class AspectRatioFrameLayout {
    private AspectRatioFrameLayout() {}

    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FILL = 3;
    public static final int RESIZE_MODE_ZOOM = 4;
}
