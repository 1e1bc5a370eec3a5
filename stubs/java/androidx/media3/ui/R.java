// Stand-in for androidx.media3 (not served here): only the members this app calls; it decodes and draws nothing.
package androidx.media3.ui;

// Plain ids outside aapt's 0x7f package; no view carries them, so findViewById returns null.
public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static final int exo_play_pause = 0x7e0a0001;
        public static final int exo_bottom_bar = 0x7e0a0002;
        public static final int exo_progress = 0x7e0a0003;
        public static final int exo_subtitle = 0x7e0a0004;
        public static final int exo_settings = 0x7e0a0005;
    }
}
