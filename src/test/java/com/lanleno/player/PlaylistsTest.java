/*
 * Checks the home screen's saved-playlist features under Robolectric on a TV-sized landscape
 * screen. Before each test, two playlists are written to the LibraryStore. One is an account link
 * served by a local ProviderServer and the other is a radio playlist added by hand, both saved
 * before MainActivity starts so the app loads them at launch. The tests wait on the screen's text
 * through AppDriver.until rather than idling a fixed time. The dialog test walks through the
 * Playlists dialog and the dialogs it opens, one at a time, calling finished before each read of
 * the saved library.
 */
package com.lanleno.player;

import static com.lanleno.player.AppDriver.click;
import static com.lanleno.player.AppDriver.latest;
import static com.lanleno.player.AppDriver.saved;
import static com.lanleno.player.AppDriver.savePlaylist;
import static com.lanleno.player.AppDriver.start;
import static com.lanleno.player.AppDriver.texts;
import static com.lanleno.player.AppDriver.until;
import static com.lanleno.player.AppDriver.views;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ProviderServer;

/** Saved playlists on the home screen: the provider's expiry line and the Playlists dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class PlaylistsTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so each provider runs
     * from its own directory.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ProviderServer provider;
    private MainActivity activity;

    /** A provider account link, active, and a radio playlist beside it. */
    @Before public void saveTwoPlaylists() throws Exception {
        provider = AppDriver.provider(folder.getRoot().toPath());
        // The password holds an encoded space, and the film's URL repeats the same user and
        // password in its path, as an account link's items do.
        savePlaylist(provider.url() + "get.php?username=ana&password=pass%20word&type=m3u_plus",
                new StreamItem("Night Train", provider.url() + "movie/ana/pass%20word/7.mkv", "Drama", "Movies", ""));
        // Reloads what savePlaylist wrote, which the later assertions show has the id "p1", and
        // appends "p2". save must run before start so the activity loads both playlists.
        LibraryStore library = saved();
        LibraryStore.Playlist radio = new LibraryStore.Playlist("p2", "Radio");
        radio.items.add(new StreamItem("Radio", "https://radio.test/a.mp3", "Radio", "Live", ""));
        library.lists.add(radio);
        library.save();
        activity = start();
        // "APP MAC" only appears once the home screen is up, so the tests act only after that.
        until(() -> texts(activity).contains("APP MAC"));
    }

    /**
     * Runs after every test, so each test gets a new provider.
     */
    @After public void stopProvider() { provider.stop(); }

    @Test public void homeScreenShowsAndSavesTheExpiryTheProviderReportsForAnAccountLink() throws Exception {
        // exp_date 4116744000 is noon UTC on 15 June 2100: the 15th or the 16th, by the zone.
        until(() -> texts(activity).contains("Playlist expiry · 1") && texts(activity).contains(" Jun 2100"));
        // The library keeps the provider's raw seconds value as a string, not the formatted date.
        assertEquals("4116744000", saved().active().expiry);
    }

    @Test public void playlistsDialogSwitchesRenamesAndRemovesPlaylists() throws Exception {
        // Item 1 is the second row, Radio, so choosing it makes "p2" the active playlist.
        shadowOf(playlists()).clickOnItem(1);
        finished();
        assertEquals("p2", saved().activeId);
        // Each row shows a name and an item count, and ✓ marks the active one. The last item is
        // the manage entry, not a playlist.
        assertArrayEquals(new String[]{"My playlist · 1", "✓ Radio · 1", "Manage current playlist"},
                items(playlists()));

        // Item 2 opens "Manage current playlist" for the active "p2", and item 1 of the next
        // dialog is the one the test expects to hold the name field.
        shadowOf(latest()).clickOnItem(2);
        shadowOf(latest()).clickOnItem(1);
        AlertDialog rename = latest();
        // The spaces around the new name check that the saved name at 75 is trimmed to "Radio
        // mix".
        views(rename.getWindow().getDecorView(), EditText.class).get(0).setText("  Radio mix ");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finished();
        assertEquals("Radio mix", saved().byId("p2").name);

        // Opens Manage again and takes item 2, then confirms with the positive button, which the
        // test expects to remove the active playlist.
        shadowOf(playlists()).clickOnItem(2);
        shadowOf(latest()).clickOnItem(2);
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finished();
        assertEquals(Arrays.asList("p1"), saved().lists.stream().map(list -> list.id).toList());
        // Once "p2" is gone, "p1" is left as the only playlist and carries the ✓.
        assertArrayEquals(new String[]{"✓ My playlist · 1", "Manage current playlist"}, items(playlists()));
    }

    /**
     * Waits for the app's job to end (its progress text ends in "…"): reading the library while the
     * app writes it would delete AtomicFile's new file and lose the write.
     */
    private void finished() throws InterruptedException {
        until(() -> !texts(activity).contains("…"));
    }

    /** Home's Playlists button: the "Your playlists" dialog. */
    private AlertDialog playlists() {
        // Finds the button by its text and clicks it; latest then returns the dialog that the
        // click opened.
        click(activity.getWindow().getDecorView(), "Playlists");
        return latest();
    }

    private static String[] items(AlertDialog dialog) {
        // String.valueOf turns each CharSequence item into a plain String, so assertArrayEquals
        // can compare them with equals against the literals.
        return Arrays.stream(shadowOf(dialog).getItems()).map(String::valueOf).toArray(String[]::new);
    }
}
