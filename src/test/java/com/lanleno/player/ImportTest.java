/*
 * Drives the app under Robolectric, in a landscape television configuration, through each way of
 * adding a playlist from the "For you" screen, then checks what the library saved. Before each
 * test a local provider is started over a temporary folder and the saved library is seeded with
 * one radio playlist. forYou, choose, add and fill walk from the home screen to the "+ Add" menu,
 * pick an entry by its position and type values into the form's text fields in order. Each wait is
 * written with until over the activity's visible texts, and the provider is stopped after every
 * test.
 */
package com.lanleno.player;

import static com.lanleno.player.AppDriver.click;
import static com.lanleno.player.AppDriver.latest;
import static com.lanleno.player.AppDriver.names;
import static com.lanleno.player.AppDriver.saved;
import static com.lanleno.player.AppDriver.savePlaylist;
import static com.lanleno.player.AppDriver.start;
import static com.lanleno.player.AppDriver.texts;
import static com.lanleno.player.AppDriver.until;
import static com.lanleno.player.AppDriver.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.ProviderServer;

/** Adding a playlist from the "For you" screen: a provider link, a file, an Xtream account, a stream. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class ImportTest {
    /**
     * The provider is built over this folder, and the first test rewrites provider.json in it
     * partway through to change how the provider answers.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ProviderServer provider;
    private MainActivity activity;

    @Before public void startProvider() throws Exception {
        provider = AppDriver.provider(folder.getRoot().toPath());
        // Seeds a one-item radio playlist before the activity starts, so every import is added
        // beside an existing playlist; the "1 items · Radio" text in the direct-stream test comes
        // from this seed.
        savePlaylist("", new StreamItem("Radio", "https://radio.test/a.mp3", "Radio", "Live", ""));
    }

    @After public void stopProvider() { provider.stop(); }

    @Test public void providerLinkImportsItsM3uAndFallsBackToTheXtreamApiOnHttp884() throws Exception {
        // The password is percent-encoded as "pass%20word", and the saved source must equal this
        // exact string.
        String link = provider.url() + "get.php?username=ana&password=pass%20word&type=m3u_plus";
        // add(0) opens the first way to add a playlist; fill puts "Provider" into the first field
        // and the link into the second, and the positive button starts the import.
        fill(add(0), "Provider", link).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> texts(activity).contains("What would you like to watch?"));
        LibraryStore.Playlist imported = saved().active();
        assertEquals(link, imported.source);
        assertEquals(Arrays.asList("World News", "Night Train", "Harbour S01 E01", "Harbour S01 E02"), names(imported.items));

        // The provider now refuses plain downloads: Refresh reads its catalogue through player_api.php.
        Files.writeString(folder.getRoot().toPath().resolve("provider.json"),
                AppDriver.CATALOGUE.replace("\"get_php\": 200", "\"get_php\": 884"));
        // Opens Playlists, then the third item of that list and the first item of the dialog that
        // follows, which is the Refresh path named in the comment above.
        click(activity.getWindow().getDecorView(), "Playlists");
        shadowOf(latest()).clickOnItem(2);
        shadowOf(latest()).clickOnItem(0);
        // Read the library once the job and its progress ("…") have ended and saved it.
        until(() -> !texts(activity).contains("…"));
        imported = saved().active();
        // After the refresh the items are the three categories read through the API rather than
        // the four m3u entries, and the expiry comes back as well.
        assertEquals(Arrays.asList("News", "Drama", "Crime"), names(imported.items));
        assertEquals("4116744000", imported.expiry);
    }

    @Test public void playlistFileChosenInThePickerIsImported() throws Exception {
        Path file = folder.getRoot().toPath().resolve("radio.pls");
        // A one-entry PLS file whose only address points at the provider, so the imported list
        // must hold exactly "World News".
        Files.writeString(file, "[playlist]\nFile1=" + provider.url() + "live/ana/pass%20word/101.ts\n"
                + "Title1=World News\nNumberOfEntries=1\n");
        // The neutral button of the first add form opens the document picker instead of reading a
        // link.
        fill(add(0), "Radio file").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the queued main-thread work so the picker intent has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Hands the file back as the picker's result, as a file: URI, just as a user's choice
        // would arrive.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file.toFile())));
        until(() -> texts(activity).contains("Radio file ▾"));
        assertEquals(Arrays.asList("World News"), names(saved().active().items));
    }

    @Test public void xtreamAccountConnectsAndSavesItsCategoriesAndExpiry() throws Exception {
        // add(1) is the account form, whose fields take a name, the server address, the user name
        // and a password containing a space.
        fill(add(1), "Provider", provider.url(), "ana", "pass word").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> texts(activity).contains("What would you like to watch?"));
        LibraryStore.Playlist imported = saved().active();
        // The saved source is built from the server address plus player_api.php, with the space in
        // the password written as %20.
        assertEquals(provider.url() + "player_api.php?username=ana&password=pass%20word", imported.source);
        assertEquals(Arrays.asList("News", "Drama", "Crime"), names(imported.items));
        assertEquals("4116744000", imported.expiry);
    }

    @Test public void directStreamIsSavedAsAPlaylistOfItsOwnAndShownUnfiltered() throws Exception {
        String address = provider.url() + "movie/ana/pass%20word/7.mkv";
        // Stops at the "For you" grid without opening the add menu, so a category can be chosen
        // first.
        forYou();
        // A group chosen on the grid before the stream is added does not filter the new playlist.
        click(activity.getWindow().getDecorView(), "Categories");
        // Picks position 1 in the first list of the categories dialog, which narrows the grid to
        // the seeded Radio item, as the next assertion shows.
        views(latest().getWindow().getDecorView(), ListView.class).get(0).performItemClick(null, 1, 1);
        assertTrue(texts(activity).contains("1 items · Radio"));
        // choose(2) opens the third way to add a playlist, whose two fields take the name and the
        // stream address.
        fill(choose(2), "Night Train", address).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> texts(activity).contains("Night Train ▾"));
        assertTrue(texts(activity).contains("Night Train · Your entertainment, together"));
        List<StreamItem> items = saved().active().items;
        assertEquals(Arrays.asList("Night Train"), names(items));
        assertEquals(address, items.get(0).url);
    }

    /** Home, "For you", "+ Add", then one of the ways to add a playlist. */
    private AlertDialog add(int choice) throws Exception {
        forYou();
        return choose(choice);
    }

    /**
     * Starts a new activity, stores it in the field the tests read from, and waits for the "APP
     * MAC" text before going to "For you".
     */
    private void forYou() throws Exception {
        activity = start();
        until(() -> texts(activity).contains("APP MAC"));
        click(activity.getWindow().getDecorView(), "All / For you");
    }

    /**
     * After the click on a menu item, latest() is the form that item opened, which is what the
     * caller fills.
     */
    private AlertDialog choose(int choice) {
        click(activity.getWindow().getDecorView(), "+ Add");
        shadowOf(latest()).clickOnItem(choice);
        return latest();
    }

    /**
     * Values go into the form's EditText fields in view order; extra values throw
     * IndexOutOfBoundsException, and fields with no value are left as they are.
     */
    private static AlertDialog fill(AlertDialog form, String... values) {
        List<EditText> fields = views(form.getWindow().getDecorView(), EditText.class);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        return form;
    }
}
