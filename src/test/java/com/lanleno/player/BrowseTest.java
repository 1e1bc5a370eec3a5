/*
 * Drives MainActivity under Robolectric on a television-sized landscape screen to check browsing
 * from the home screen down to provider data. Each test saves a playlist through AppDriver, starts
 * the app, waits for the home screen's "APP MAC" text, then clicks labelled views and reads grid
 * and list adapters to compare what is shown. The helpers re-read the window's decor view on every
 * call, so they follow whichever screen a click has just opened. Key presses idle the main looper
 * so posted work has run before anything is asserted, and the two provider tests start a local
 * ProviderServer that stopProvider shuts down.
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
import static com.lanleno.player.AppDriver.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.ProviderServer;

/** Browsing a library: the "For you" grid, the catalogue screens, their remote reordering and provider data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class BrowseTest {
    /**
     * Gives each test a fresh directory, which category() hands to the provider server as its data
     * root.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set only by category(), so it stays null in the tests that use a plain saved playlist.
     */
    private ProviderServer provider;
    private MainActivity activity;

    /**
     * Runs after every test, failed ones included; the null check covers tests that never started
     * a provider.
     */
    @After public void stopProvider() { if (provider != null) provider.stop(); }

    @Test public void forYouGridFiltersByTabSearchAndCategoryAndSavesFavouritesAndHiddenTitles() throws Exception {
        StreamItem dayTrip = new StreamItem("Day Trip", "https://media.test/movie/u/p/8.mp4", "Comedy", "Movies", "");
        StreamItem news = new StreamItem("World News", "https://tv.test/live/1.m3u8", "News", "Live", "");
        StreamItem nightTrain = new StreamItem("Night Train", "https://media.test/movie/u/p/7.mp4", "Drama", "Movies", "");
        savePlaylist("", news, nightTrain, dayTrip,
                new StreamItem("Harbour", "https://media.test/series/u/p/3.mp4", "Crime", "Series", ""));
        activity = start();
        // until keeps polling the condition; the home screen showing "APP MAC" is what every test
        // waits on before it clicks anything.
        until(() -> texts(activity).contains("APP MAC"));
        // A channel watched last and a film left part-way: only the film can be resumed.
        activity.getSharedPreferences("player", 0).edit().putLong("recent_" + news.key(), 2)
                .putLong("recent_" + nightTrain.key(), 1).putLong("position_" + nightTrain.key(), 95_000).commit();
        click(screen(), "All / For you");
        // The full "For you" view holds only Night Train: both it and the live channel have recent
        // entries, but only the film has a saved position (95000 ms) to resume from.
        click(screen(), "View all");
        assertEquals(Arrays.asList("Night Train"), shown());
        assertTrue(texts(screen()).contains("1 titles · Continue watching"));
        // The Movies tab drops the resume filter and lists both films, Night Train first.
        click(screen(), "Movies");
        assertEquals(Arrays.asList("Night Train", "Day Trip"), shown());
        EditText search = (EditText) find(screen(), "Search channels");
        // The search ignores case, so "TRIP" still finds "Day Trip" and nothing else.
        search.setText("TRIP");
        assertEquals(Arrays.asList("Day Trip"), shown());
        // Clearing the search restores the tab's full list before the category filter is tried on
        // its own.
        search.setText("");
        click(screen(), "Categories");
        // The categories picker opens as a dialog; latest() returns it, and its first ListView
        // holds the names, with Comedy at index 2.
        ListView categories = views(latest().getWindow().getDecorView(), ListView.class).get(0);
        assertEquals("Comedy", categories.getItemAtPosition(2));
        // Passing position 2 and id 2 picks Comedy, which leaves only Day Trip and a "1 items ·
        // Comedy" summary.
        categories.performItemClick(null, 2, 2);
        assertEquals(Arrays.asList("Day Trip"), shown());
        assertTrue(texts(screen()).contains("1 items · Comedy"));

        // Entry 0 of the long-press menu favourites the first grid title, so the Favourites tab
        // then shows Day Trip alone.
        menu(0, "Add to favourites");
        click(screen(), "Favourites");
        assertEquals(Arrays.asList("Day Trip"), shown());
        // Entry 4 hides that title; shown() returns an empty list because the grid is no longer
        // visible, and the empty-state text takes its place.
        menu(4, "Hide title / channel");
        assertEquals(Arrays.asList(), shown());
        assertTrue(texts(screen()).contains("No matches yet"));
    }

    @Test public void categoryMovedWithTheRemoteKeepsItsPlaceAfterReopening() throws Exception {
        savePlaylist("", new StreamItem("Night Train", "https://media.test/movie/u/p/7.mp4", "Drama", "Movies", ""),
                new StreamItem("Day Trip", "https://media.test/movie/u/p/8.mp4", "Comedy", "Movies", ""),
                new StreamItem("Fog", "https://media.test/movie/u/p/9.mp4", "Horror", "Movies", ""));
        activity = start();
        until(() -> texts(activity).contains("APP MAC"));
        click(screen(), "Movies");
        // The list starts with "All categories", followed by the groups in playlist order.
        assertEquals(Arrays.asList("All categories", "Drama", "Comedy", "Horror"), categoryNames());
        // Two Down presses move focus from "All categories" to Comedy, the third entry.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // Holding OK on Comedy lifts it; Up moves it above Drama and OK saves the new place.
        KeyEvent hold = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        activity.dispatchKeyEvent(hold);
        // The same key-down repeated with count 1 and FLAG_LONG_PRESS, 600 ms later, reads as a
        // long press on Comedy.
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(hold, hold.getEventTime() + 600, 1,
                KeyEvent.FLAG_LONG_PRESS));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // Idling runs the work the key events posted before the "↕" label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(screen()).contains("↕  Comedy"));
        press(KeyEvent.KEYCODE_DPAD_UP);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        List<String> order = Arrays.asList("All categories", "Comedy", "Drama", "Horror");
        assertEquals(order, categoryNames());
        // Leaving for Home and reopening Movies rebuilds the list, so seeing the same order shows
        // the move was stored.
        click(screen(), "Home");
        click(screen(), "Movies");
        assertEquals(order, categoryNames());
    }

    @Test public void moviesScreenLoadsAProviderCategoryAndFetchesAFilmsDetails() throws Exception {
        category("Movies", "Drama");
        // The category loads in the background; grid() is null until the content grid exists, so
        // the wait checks for that first.
        until(() -> grid() != null && grid().getCount() == 1);
        GridView grid = grid();
        assertEquals("Night Train", ((StreamItem) grid.getItemAtPosition(0)).name);
        // The loaded title is also kept on the active playlist's cachedItems.
        assertEquals(1, saved().active().cachedItems.size());
        // Clicking the film fetches its details from the provider into a dialog, which details()
        // reads.
        grid.performItemClick(null, 0, 0);
        until(() -> details().contains("A long night."));
        assertTrue(details().contains("Ada Lane"));
    }

    @Test public void seriesScreenFetchesTheEpisodesOfAProviderSeries() throws Exception {
        category("Series", "Crime");
        until(() -> grid() != null && grid().getCount() == 1);
        // Clicking the series opens a dialog whose text lists the provider's episodes.
        grid().performItemClick(null, 0, 0);
        until(() -> details().contains("Arrival"));
        assertTrue(details().contains("Tide"));
    }

    /** Opens a home tile's catalogue screen of the provider's library and chooses one of its categories. */
    private void category(String tile, String name) throws Exception {
        provider = AppDriver.provider(folder.getRoot().toPath());
        // The password's space is percent-encoded in the link, so the client has to decode it.
        String link = provider.url() + "player_api.php?username=ana&password=pass%20word";
        // The whole provider catalogue is fetched before the app starts and saved as the playlist;
        // the stage callback ignores progress.
        savePlaylist(link, new XtreamClient(XtreamClient.fromLink(link), true, stage -> {})
                .catalogue().items.toArray(new StreamItem[0]));
        activity = start();
        until(() -> texts(activity).contains("APP MAC"));
        click(activity.getWindow().getDecorView(), tile);
        View screen = activity.getWindow().getDecorView();
        ListView categories = (ListView) find(screen, "Category list");
        for (int i = 0; i < categories.getCount(); i++) {
            // Clicks every entry whose text equals name; if none does, nothing is chosen and the
            // caller's wait finds no grid.
            if (name.equals(categories.getItemAtPosition(i))) categories.performItemClick(null, i, i);
        }
    }

    /** The texts of the details page, once it is open. */
    private static String details() {
        // Returns "" until a dialog has been shown, so the waits that call this keep polling
        // instead of failing on null.
        return ShadowDialog.getLatestDialog() == null ? "" : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Long-presses the first title of the "For you" grid and chooses this action of its menu. */
    private void menu(int choice, String action) {
        // Calls the first grid's long-click listener directly for position 0, then checks the
        // label at choice before clicking it, so a reordered menu fails here and not later.
        GridView grid = views(screen(), GridView.class).get(0);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        AlertDialog menu = latest();
        assertEquals(action, menu.getListView().getItemAtPosition(choice));
        shadowOf(menu).clickOnItem(choice);
    }

    /**
     * Lists titles only while the first grid is visible; a hidden grid counts as showing nothing.
     */
    private List<String> shown() {
        GridView grid = views(screen(), GridView.class).get(0);
        List<String> names = new ArrayList<>();
        if (grid.getVisibility() == View.VISIBLE)
            for (int i = 0; i < grid.getCount(); i++) names.add(((StreamItem) grid.getItemAtPosition(i)).name);
        return names;
    }

    private List<String> categoryNames() {
        ListView list = (ListView) find(screen(), "Category list");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add((String) list.getItemAtPosition(i));
        return names;
    }

    /**
     * Sends a key-down and a key-up, then idles the main looper so the handlers and any posted
     * work have finished.
     */
    private void press(int key) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Read again on every call because a click can replace the window's content.
     */
    private View screen() { return activity.getWindow().getDecorView(); }

    private GridView grid() { return (GridView) find(activity.getWindow().getDecorView(), "Content grid"); }
}
