// Stand-in for androidx.media3 (not served here): only the members this app calls; it decodes and draws nothing.
package androidx.media3.common;

public final class MediaMetadata {
    public final CharSequence title;

    private MediaMetadata(CharSequence title) { this.title = title; }

    public static final class Builder {
        private CharSequence title;

        public Builder setTitle(CharSequence title) { this.title = title; return this; }
        public MediaMetadata build() { return new MediaMetadata(title); }
    }
}
