/*
 * Tests MainActivity from a new install through setup, home, the details dialog and pairing. The
 * activation service never answers, so every path ends with no token. Each test waits for screen
 * text through AppDriver.until before acting, then checks the saved library or the Intent the
 * activity started. Several tests start MainActivity a second time on purpose, so that the new
 * activity reads a library or preferences that were just written.
 */
package com.lanleno.player;

import static com.lanleno.player.AppDriver.click;
import static com.lanleno.player.AppDriver.find;
import static com.lanleno.player.AppDriver.latest;
import static com.lanleno.player.AppDriver.saved;
import static com.lanleno.player.AppDriver.savePlaylist;
import static com.lanleno.player.AppDriver.start;
import static com.lanleno.player.AppDriver.texts;
import static com.lanleno.player.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The app's start and its home and details screens, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class StartTest {
    @Test public void newInstallMakesItsIdentityAndStaysOnSetupWhenActivationIsRefused() throws Exception {
        MainActivity activity = start();
        // Waits for the identity to show and for any playlist check to end, so the setup screen is
        // settled.
        until(() -> texts(activity).contains("MAC ADDRESS")
                && !texts(activity).contains("Checking your playlist…"));
        assertTrue(new File(activity.getFilesDir(), "library.enc").exists());
        LibraryStore saved = new LibraryStore(activity);
        saved.load();
        // The app MAC is six upper-case hex pairs joined by colons.
        assertTrue(saved.pairing.optString("app_mac").matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertFalse(saved.pairing.optString("device_key").isEmpty());
        // The activation service never answers here, so the device has no token and stays in setup.
        assertTrue(saved.pairing.optString("token").isEmpty());
        assertTrue(texts(activity).contains("Proceed"));

        // A playlist that holds only a cached channel still waits for setup, even with that
        // channel saved as the last one watched.
        LibraryStore.Playlist cached = new LibraryStore.Playlist("p1", "Cached");
        StreamItem radio = new StreamItem("Radio", "https://radio.test/a.mp3", "Radio", "Live", "");
        radio.parentCategoryId = "Live:1";
        // Only cachedItems is filled; the playlist's items list stays empty.
        cached.cachedItems.add(radio);
        saved.lists.add(cached);
        saved.save();
        // commit writes at once, so the second start reads the last channel.
        activity.getSharedPreferences("player", 0).edit().putString("last_live_p1", radio.key()).commit();
        MainActivity again = start();
        until(() -> texts(again).contains("MAC ADDRESS"));
        assertTrue(texts(again).contains("Proceed"));
    }

    @Test public void homeScreenFromASavedPlaylistShowsIdentityAndOpensTheLibrary() throws Exception {
        StreamItem film = new StreamItem("Night Train", "https://media.test/movie/u/p/7.mp4",
                "Drama", "Movies", "");
        // The year and plot are what the details page is checked for at 649.
        film.year = "1999";
        film.plot = "A long ride.";
        savePlaylist("", film);
        MainActivity activity = start();
        until(() -> texts(activity).contains("APP MAC"));
        LibraryStore saved = new LibraryStore(activity);
        saved.load();
        View screen = activity.getWindow().getDecorView();
        assertTrue(texts(screen).contains(saved.pairing.optString("app_mac")));
        // On home, focus starts on the view whose description begins with "Live TV".
        assertTrue(screen.findFocus() != null
                && screen.findFocus().getContentDescription().toString().startsWith("Live TV"));

        click(screen, "All / For you");
        // From the library, "▶ Play now" opens the details dialog for the one film.
        click(activity.getWindow().getDecorView(), "▶ Play now");
        Dialog details = ShadowDialog.getLatestDialog();
        View page = details.getWindow().getDecorView();
        assertTrue(texts(page).contains("Night Train") && texts(page).contains("1999")
                && texts(page).contains("A long ride."));
        click(page, "♡  Add to favourites");
        // Adding to favourites changes the button's label while the dialog is open.
        assertTrue(texts(page).contains("♥  Favourite"));
        click(page, "▶  Play");
        assertFalse(details.isShowing());
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // Play closes the dialog and starts PlayerActivity with the film's key as the "item"
        // extra.
        assertEquals(film.key(), player.getStringExtra("item"));
    }

    @Test public void detailsOfAPartlyWatchedFilmOfferResumeAndStartOver() throws Exception {
        StreamItem film = new StreamItem("Night Train", "https://media.test/movie/u/p/7.mp4",
                "Drama", "Movies", "");
        savePlaylist("", film);
        MainActivity activity = start();
        until(() -> texts(activity).contains("APP MAC"));
        // 95_000 ms is 95 seconds, one minute 35, which the dialog is expected to show as "Resume
        // from 1:35".
        activity.getSharedPreferences("player", 0).edit().putLong("position_" + film.key(), 95_000).apply();
        click(activity.getWindow().getDecorView(), "All / For you");
        click(activity.getWindow().getDecorView(), "▶ Continue watching");
        View page = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(page).contains("Resume from 1:35"));
        click(page, "↺  Start over");
        Intent player = shadowOf(activity).getNextStartedActivity();
        // Start over passes "restart" true, so the player does not resume from the saved position.
        assertTrue(player.getBooleanExtra("restart", false));
    }

    @Test public void proceedAndThePairingDialogEndInTheRefusalAndLeaveTheDeviceUnactivated() throws Exception {
        MainActivity setup = start();
        until(() -> texts(setup).contains("Proceed") && !texts(setup).contains("Checking your playlist…"));
        View proceed = find(setup.getWindow().getDecorView(), "Proceed");
        proceed.performClick();
        // While the check runs, the button is disabled and the progress text shows.
        assertTrue(texts(setup).contains("Checking your playlist…") && !proceed.isEnabled());
        // The button is enabled again once the failed request ends.
        until(() -> proceed.isEnabled());
        // The failed request's error takes the place of the setup screen's usual text.
        assertFalse(texts(setup).contains("No playlist yet"));

        // A library that holds a playlist opens on home, whose Device details button offers pairing.
        savePlaylist("", new StreamItem("Radio", "https://radio.test/a.mp3", "Radio", "Live", ""));
        MainActivity home = start();
        until(() -> texts(home).contains("APP MAC"));
        click(home.getWindow().getDecorView(), "Device details");
        AlertDialog pairing = latest();
        String page = texts(pairing.getWindow().getDecorView());
        // The pairing page shows its heading, a web address and the saved app MAC.
        assertTrue(page.contains("Connect your device") && page.contains("https://lumora.example")
                && page.contains("App MAC: " + saved().pairing.optString("app_mac")));
        assertEquals("Get pairing code", pairing.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        pairing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for a dialog other than the pairing one to open, showing the refusal.
        until(() -> latest() != pairing && latest().isShowing());
        String refusal = texts(latest().getWindow().getDecorView());
        assertTrue(refusal.contains("Device activation"));
        assertFalse(pairing.isShowing());
        assertTrue(saved().pairing.optString("token").isEmpty());
        // The home screen's status still reads not connected after the refusal.
        assertTrue(texts(home).contains("App activation · Not connected"));
    }
}
