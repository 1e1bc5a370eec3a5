/*
 * Stateless helpers that turn activation, assignment and playlist state strings into setup-screen
 * titles and messages, and decide whether a background recheck may run. Each method compares the
 * strings with constant.equals, so a null state never throws and simply matches no case.
 */
package com.lanleno.player;

public final class ActivationSetup {
    private ActivationSetup() {}

    public static String title(String state) {
        return "active".equals(state) ? "Your app is activated" : "Connect your screen";
    }

    /**
     * Both a null playlist and an empty item list count as not ready. A non-null playlist must
     * have a non-null items list.
     */
    public static boolean ready(LibraryStore.Playlist playlist) {
        return playlist != null && !playlist.items.isEmpty();
    }

    /**
     * Checks run in a fixed priority. A non-empty server text wins over everything, then an
     * existing playlist, then expiry, then the paused states, then a disabled assignment. For
     * example, activation "expired" with hasPlaylist true still yields the playlist-ready text.
     */
    public static String simpleMessage(String activation, String assignment,
                                String server, boolean hasPlaylist) {
        if (server != null && !server.isEmpty()) return server;
        if (hasPlaylist) return "Your playlist is ready. Press Proceed.";
        if ("expired".equals(activation)) {
            return "Your activation has expired. Contact Norvale to renew.";
        }
        if ("blocked".equals(activation) || "suspended".equals(activation)
                || "revoked".equals(activation)) {
            return "Access is paused. Contact Norvale for help.";
        }
        if ("disabled".equals(assignment)) {
            return "Your playlist is paused. Contact Norvale for help.";
        }
        return "No playlist yet. Use these details at\n"
                + "norvale.example/device/login, then press Proceed.";
    }

    public static String message(String activation, String assignment, String playlist, String server) {
        if (server != null && !server.isEmpty()) {
            // Server text gets the activation prefix only when the activation is "active".
            // Otherwise it is returned unchanged, and a null or empty server falls through to the
            // state checks.
            return ("active".equals(activation) ? "Your app is activated. " : "") + server;
        }
        if ("active".equals(activation)) {
            // An active assignment is checked before the playlist state, so a "disabled" playlist
            // value is ignored while the assignment is active.
            if ("active".equals(assignment)) {
                return "Opening your playlist. Keep this screen open.";
            }
            if ("disabled".equals(playlist)) {
                return "Your assigned playlist is disabled. Ask Norvale or your "
                        + "reseller to enable it.";
            }
            if ("unavailable".equals(playlist)) {
                return "Your playlist assignment needs attention. Ask Norvale "
                        + "or your reseller to check it.";
            }
            return "Add a playlist at norvale.example/device/login using "
                    + "your App MAC and Device Key, or open the device in "
                    + "your reseller panel.";
        }
        if ("linked".equals(activation)) {
            return "Your device is linked. Norvale is preparing its activation "
                    + "and playlist.";
        }
        if ("blocked".equals(activation) || "suspended".equals(activation)
                || "revoked".equals(activation)) {
            return "Access is paused. Contact Norvale or your reseller to check "
                    + "this device.";
        }
        if ("expired".equals(activation)) {
            return "Your app activation has expired. Contact Norvale or your "
                    + "reseller about renewal.";
        }
        // Covers null activation and any value not matched above, including the default unlinked
        // case.
        return "Use your App MAC and Device Key at "
                + "norvale.example/device/login, or send them to your reseller.";
    }

    /**
     * All conditions must hold together, and any one of foreground, checking or downloading being
     * true blocks the check. The time test is inclusive, so now equal to next already allows it.
     */
    public static boolean shouldCheck(boolean started, boolean visible, boolean foreground,
                               boolean checking, boolean downloading, boolean online,
                               long now, long next) {
        return started && visible && !foreground && !checking && !downloading
                && online && now >= next;
    }
}
