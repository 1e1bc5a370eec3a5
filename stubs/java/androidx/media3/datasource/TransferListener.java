// Stand-in for androidx.media3 (not served here): only the members this app calls; it decodes and draws nothing.
package androidx.media3.datasource;

// Nothing here reports transfers, so none of the transfer callbacks are declared.
public interface TransferListener {
}
