package com.lanleno.player;

import static com.lanleno.player.AppDriver.latest;
import static com.lanleno.player.AppDriver.start;
import static com.lanleno.player.AppDriver.texts;
import static com.lanleno.player.AppDriver.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import standin.UpdateServer;

/** App updates: a check finds a newer release, which is downloaded, verified and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Holds the served files for one test; JUnit deletes the folder after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void checkFindsTheNewerReleaseThenDownloadsVerifiesAndOffersItToTheInstaller() throws Exception {
        Path root = folder.getRoot().toPath();
        // The phrase is 24 bytes, so the APK is 4,800 bytes; the final assertion compares it byte
        // for byte with the saved copy.
        byte[] apk = "the next player release ".repeat(200).getBytes();
        Files.write(root.resolve("player.apk"), apk);
        // The version and version code here are the ones given to the download's archive info
        // below, and the version is the text the dialog is awaited with.
        Files.writeString(root.resolve("update.properties"), "apk=player.apk\npackage=com.lanleno.player\n"
                + "version_code=15\nversion=1.0.0-beta.15\nnotes=A faster guide.\n");
        UpdateServer server = UpdateServer.start(root.resolve("update.properties"));
        MainActivity activity = start();
        // Only the host reports signers: the installed app and the download carry the same one.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Edits the installed package's record in place, so later signer lookups for this app see
        // the publisher's signature.
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signedByThePublisher();
        PackageInfo download = new PackageInfo();
        download.packageName = activity.getPackageName();
        download.versionName = "1.0.0-beta.15";
        download.setLongVersionCode(15);
        download.signingInfo = signedByThePublisher();
        // The archive info is keyed by this absolute path, so it describes the download only if
        // AppUpdates saves the file exactly here; the URI and byte checks below read the same
        // file.
        File saved = new File(activity.getFilesDir(), "updates/lanleno-update.apk");
        packages.setPackageArchiveInfo(saved.getAbsolutePath(), download);
        // Lets the shadow package manager report that this app may ask for installs.
        packages.setCanRequestPackageInstalls(true);
        // UpdateClient's own origin is a fixed name: its connections go to the stand-in instead.
        AppUpdates updates = new AppUpdates(activity, activity.getSharedPreferences("player", 0), () -> true,
                new UpdateClient(url -> (HttpURLConnection) new URL(server.url() + url.getFile()).openConnection()),
                Executors.newSingleThreadExecutor());
        try {
            updates.onResume();
            updates.check(true);
            // The release's version from update.properties must appear in the newest dialog before
            // its button is pressed.
            until(() -> texts(latest().getWindow().getDecorView()).contains("Norvale Player 1.0.0-beta.15 is available"));
            // Accepting the offer is what starts the download, the check against the archive info
            // and the install request.
            latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            // The install request is taken from the activity's started-for-result intents, not
            // from plain starts.
            Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            // getUriForFile builds this from the matching root's name followed by the file's path
            // below that root.
            assertEquals("content://com.lanleno.player.updates/updates/lanleno-update.apk", install.getData().toString());
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        } finally {
            server.stop();
        }
    }

    /**
     * Each call makes a new SigningInfo holding an equal signature, so the installed app and the
     * download compare as signed by the same key.
     */
    private static SigningInfo signedByThePublisher() {
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {new Signature("0a1b2c3d")});
        return signing;
    }
}
