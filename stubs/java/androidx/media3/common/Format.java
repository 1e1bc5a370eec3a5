// Stand-in for androidx.media3 (not served here): only the members this app calls; it decodes and draws nothing.
package androidx.media3.common;

public final class Format {
    public final String label;
    public final String language;

    public Format(String label, String language) { this.label = label; this.language = language; }
}
