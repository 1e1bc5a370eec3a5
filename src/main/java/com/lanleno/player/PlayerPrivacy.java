/*
 * Holds the fixed texts and web addresses that the in-app privacy screens display. DISCLOSURE
 * appears at the top of the sign-in dialog above the acknowledgement checkbox. POLICY fills the
 * Privacy policy panel. DELETE_URL is quoted inside POLICY and is also opened by the deletion
 * panel's button.
 */
package com.lanleno.player;

/** Disclosure and privacy policy text shown in the app. */
public final class PlayerPrivacy {
    /**
     * The class holds only static constants, so the private constructor blocks instances.
     */
    private PlayerPrivacy() {}

    /**
     * This address is used only as the closing line of POLICY's text.
     */
    public static final String URL = "https://mediadesk.example/player-privacy";
    /**
     * PlayScreens.deletion also reads this constant, printing it in the body and passing it as the
     * button target. Changing it therefore updates the policy text, the deletion text and the link
     * that opens.
     */
    public static final String DELETE_URL = "https://mediadesk.example/player-data-deletion";

    /**
     * A single paragraph with no line breaks, shown above the MAC and key fields. The checkbox
     * below it must be ticked before sign-in can continue.
     */
    public static final String DISCLOSURE =
            "To verify your existing access, Arvola Player sends your App MAC, Device Key and device model to Arvola over HTTPS. The App MAC identifies this Arvola device, not your network hardware. An app-scoped Android ID provides a recovery proof so the same device can restore activation after reinstallation. Arvola also receives your IP address and activation checks. Your playlists and watch history stay on this device. Provider links, credentials and stream requests go directly to the provider you choose. No channels are included.";

    /**
     * Sections are separated by blank lines, and each heading ends with a single newline, which
     * the info panel's scrolling text shows as is. DELETE_URL and URL are joined in when the class
     * initialises, so the policy quotes the current values of those constants.
     */
    public static final String POLICY = "Arvola Player privacy policy\n\n"
            + "Arvola operates this player. Contact Player support at mediadesk.example/support/contact.\n\n"
            + "Existing access and identifiers\n"
            + "The app sends your App MAC, Device Key, device model, authentication token and activation checks to Arvola over HTTPS to verify access and synchronise an assigned playlist. Arvola and its hosting service also receive normal connection information, including IP address and request times. A recovery proof derived from the app-scoped Android ID is sent over HTTPS, with only its hash saved on the server, to restore this device’s MAC, key, activation and assigned playlist after reinstalling. Existing identities link when the updated app verifies access online. "
            + "Factory resets, different Android user profiles or a changed app signing key may change the identity. Favourites and watch positions remain local. "
            + "the app does not read your hardware MAC, IMEI, contacts, location, camera or microphone.\n\n"
            + "Playlists and providers\n"
            + "Personal playlist links, provider passwords and imported files stay in the encrypted library on this device. Managed playlist details are stored by Arvola and delivered over HTTPS to the authorised device. The provider you choose receives your IP address, its access credentials, catalogue, artwork and playback requests. "
            + "Your provider controls its own data practices and content. The Play version requires HTTPS links.\n\n"
            + "Local data\n"
            + "Playlists and device credentials use Android Keystore encryption. Favourites, positions and playback preferences remain in local app storage. Artwork has a bounded memory cache. No advertising or analytics SDK is included. The app does not sell user data. Android app backup is disabled.\n\n"
            + "Retention and deletion\n"
            + "Local data stays until you remove it, reset local data or uninstall. Resetting local data does not delete server records. Arvola retains device and activation records for access management until removal is requested. Necessary security, fraud-prevention or financial records may be retained where required; this must be explained when your request is processed.\n\n"
            + "To request deletion of Arvola-held app data or a linked account, use Settings → Request server data deletion, or follow the instructions at "
            + DELETE_URL + ". "
            + "Send your App MAC and the scope of your request using the Player support form. Do not send your Device Key or provider password in a support message. Arvola verifies the request before processing it. Your provider must handle deletion of its own account data.\n\n"
            + "No purchase or account creation is offered in the Google Play app. Access is for customers with an existing activation and their own authorised content.\n\n"
            + "Full policy: " + URL;
}
