/*
 * Allows playback only for an "active" activation; when proof is present, the assignment must also
 * be active and a non-empty device key must equal the secret.
 */
package com.lanleno.player;

public final class ActivationAccess {
    private ActivationAccess() {
    }

    public static boolean canPlay(String activation, String assignment, boolean hasProof,
                           String deviceKey, String secret) {
        return "active".equals(activation) && (!hasProof || "active".equals(assignment)
                && deviceKey != null && !deviceKey.isEmpty() && deviceKey.equals(secret));
    }
}
