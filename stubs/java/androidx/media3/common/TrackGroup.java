// Stand-in for androidx.media3 (not served here): only the members this app calls; it decodes and draws nothing.
package androidx.media3.common;

public final class TrackGroup {
    public final int length;
    public final int type;
    private final Format[] formats;

    // The type is given here because these formats carry no MIME type to derive it from.
    public TrackGroup(int type, Format... formats) {
        this.type = type;
        this.formats = formats.clone();
        this.length = formats.length;
    }

    public Format getFormat(int index) { return formats[index]; }
}
