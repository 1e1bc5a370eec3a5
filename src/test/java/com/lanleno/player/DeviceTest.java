/*
 * Checks the device identity, the activation client's request rules and the pairing QR.
 * DeviceIdentity turns the Android id and package into a 64-hex recovery token, and ensure fills a
 * pairing JSON object with an app MAC, a device key and that token, returning whether it changed
 * anything. DeviceClient and ServiceOrigin are tested for what they send or refuse before any
 * network use, and PairingQr's output is decoded back with ZXing to check the encoded link.
 */
package com.lanleno.player;

import static com.lanleno.player.DeviceIdentity.ensure;
import static com.lanleno.player.DeviceIdentity.recoveryToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device identity, the activation client's requests and refusals, and the pairing link and QR. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void identityIsDerivedFromTheAndroidIdAndKeptAcrossCalls() throws Exception {
        String token = recoveryToken(" 5E2F8A41C07B93D6", "com.lanleno.player");
        // The token is 64 lowercase hex digits and differs for another package.
        assertTrue(token.matches("[0-9a-f]{64}"));
        assertEquals(token, recoveryToken(context));
        assertNotEquals(token, recoveryToken("5e2f8a41c07b93d6", "other.app"));
        // Each listed id, null included, gives an empty token; the message names the refused
        // value.
        for (String refused : new String[] {null, "5e2f8a41c07b93d6a", "000", "9774d56d682e549c"}) {
            assertEquals(String.valueOf(refused), "", recoveryToken(refused, "com.lanleno.player"));
        }
        JSONObject pairing = new JSONObject();
        assertTrue(ensure(pairing, token));
        String mac = pairing.getString("app_mac");
        // The MAC is six upper-case hex pairs joined by colons.
        assertTrue(mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        // Locally administered, not multicast.
        assertEquals(2, Integer.parseInt(mac.substring(0, 2), 16) & 3);
        // The device key is six digits with no leading zero.
        assertTrue(pairing.getString("device_key").matches("[1-9][0-9]{5}"));
        assertEquals(token, pairing.getString("recovery_token"));
        JSONObject again = new JSONObject();
        // A fresh object given the same token gets the same fields, so the identity follows from
        // the token, and a repeat on the filled object returns false.
        ensure(again, token);
        assertEquals(pairing.toString(), again.toString());
        assertFalse(ensure(pairing, token));
        String other = recoveryToken("1a", "com.lanleno.player");
        // An empty token keeps the stored one; a new one replaces it but not the identity.
        assertFalse(ensure(pairing, ""));
        assertEquals(token, pairing.getString("recovery_token"));
        assertTrue(ensure(pairing, other));
        assertEquals(mac + " " + other, pairing.getString("app_mac") + " " + pairing.getString("recovery_token"));
    }

    @Test public void withoutAnAndroidIdOrWithUnreadableDetailsNoIdentityIsMade() throws Exception {
        // Clearing ANDROID_ID makes ensureIdentity throw, and afterwards neither a pairing nor
        // "library.enc" exists.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        LibraryStore library = new LibraryStore(context);
        IOException none = assertThrows(IOException.class, library::ensureIdentity);
        assertTrue(none.getMessage().startsWith("This device could not provide its saved identity."));
        assertEquals("{} false", library.pairing + " " + new File(context.getFilesDir(), "library.enc").exists());
        // A pairing holding only app_mac counts as damaged: ensure throws and leaves its single
        // field untouched.
        JSONObject half = new JSONObject().put("app_mac", "02:00:00:00:00:01");
        IOException unreadable = assertThrows(IOException.class, () -> ensure(half, "ab".repeat(32)));
        assertTrue(unreadable.getMessage().startsWith("Your saved device details could not be read."));
        assertEquals(1, half.length());
        // An older pairing with a 16-hex device key is accepted as it stands when no new token is
        // given.
        JSONObject older = new JSONObject().put("app_mac", "02:ab:cd:00:00:01").put("device_key", "0123456789abcdef");
        assertFalse(ensure(older, ""));
    }

    @Test public void statusNeedsATokenAndOnlyAWellFormedRecoveryTokenIsSent() throws Exception {
        List<Object> sent = new ArrayList<>();
        JSONObject activation = new JSONObject().put("device_id", "d1").put("recovery_token", "ab".repeat(32));
        assertEquals("Pair this device first.", assertThrows(IOException.class,
                () -> DeviceClient.status(activation, (server, body) -> {
                    sent.add(body);
                    return null;
                })).getMessage());
        assertTrue(sent.isEmpty());
        JSONObject body = new JSONObject();
        // recovery adds identity_version 2 and the token only when it is lowercase hex; an
        // upper-case token leaves the body empty.
        DeviceClient.recovery(activation, body);
        assertEquals("{\"identity_version\":2,\"recovery_token\":\"" + "ab".repeat(32) + "\"}", body.toString());
        JSONObject upper = new JSONObject();
        DeviceClient.recovery(activation.put("recovery_token", "AB".repeat(32)), upper);
        assertEquals("{}", upper.toString());
    }

    @Test public void requestsGoOnlyToABareHttpsSiteAndOtherServersAreNotMigrated() throws Exception {
        // The .example hosts never resolve, so these messages show the refusal came first.
        for (String address : new String[] {"http://player.example", "https://player.example/api",
            "https://player.example/?x=1"}) {
            String message = assertThrows(IOException.class,
                    () -> DeviceClient.request(address, new JSONObject())).getMessage();
            // Plain http is refused for not being secure; a page path or a query is refused for
            // not being a bare site.
            assertEquals(address, address.startsWith("http:") ? "Activation needs a secure HTTPS server address."
                    : "Use the website address without a page path.", message);
        }
        JSONObject stored = new JSONObject().put("server", "https://own.example/");
        // migrate returns false and leaves a server it does not handle unchanged.
        assertFalse(ServiceOrigin.migrate(stored));
        assertEquals("https://own.example/", stored.getString("server"));
    }

    @Test public void pairingQrCarriesTheCodeInTheFragmentOfABareHttpsSite() throws Exception {
        BitMatrix matrix = PairingQr.encode("https://lumo.example/", "12345678");
        int width = matrix.getWidth();
        int[] pixels = new int[width * matrix.getHeight()];
        // Pixel i maps to column i % width and row i / width, with set modules drawn black and the
        // rest white (-1).
        for (int i = 0; i < pixels.length; i++) pixels[i] = matrix.get(i % width, i / width) ? 0xFF000000 : -1;
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, matrix.getHeight(), pixels)))).getText();
        // The link is the site followed by "connect#pair=" and the code.
        assertEquals("https://lumo.example/connect#pair=12345678", text);
        for (String server : new String[] {"http://lumo.example", "https:/lumo", "https://u@lumo.example",
            "https://lumo.example?a=1", "https://lumo.example#a", "https://lumo.example/x"}) {
            // Plain http, a malformed address, user info, a query, a fragment and a path are each
            // refused, as is a code containing a letter.
            assertThrows(server, IllegalArgumentException.class, () -> PairingQr.link(server, "12345678"));
        }
        assertThrows(IllegalArgumentException.class, () -> PairingQr.link("https://lumo.example", "1234567a"));
    }
}
