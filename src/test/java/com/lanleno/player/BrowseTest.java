package com.lanleno.player;

import static com.lanleno.player.AppDriver.click;
import static com.lanleno.player.AppDriver.find;
import static com.lanleno.player.AppDriver.saved;
import static com.lanleno.player.AppDriver.savePlaylist;
import static com.lanleno.player.AppDriver.start;
import static com.lanleno.player.AppDriver.texts;
import static com.lanleno.player.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.ProviderServer;

/** The catalogue screens of an Xtream playlist: provider categories, film details, series episodes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class BrowseTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ProviderServer provider;
    private MainActivity activity;

    /** A library holding the provider's categories, as an Xtream import saved them. */
    @Before public void startProvider() throws Exception {
        provider = AppDriver.provider(folder.getRoot().toPath());
        String link = provider.url() + "player_api.php?username=ana&password=pass%20word";
        savePlaylist(link, new XtreamClient(XtreamClient.fromLink(link), true, stage -> {})
                .catalogue().items.toArray(new StreamItem[0]));
    }

    @After public void stopProvider() { provider.stop(); }

    @Test public void moviesScreenLoadsAProviderCategoryAndFetchesAFilmsDetails() throws Exception {
        category("Movies", "Drama");
        until(() -> grid() != null && grid().getCount() == 1);
        GridView grid = grid();
        assertEquals("Night Train", ((StreamItem) grid.getItemAtPosition(0)).name);
        until(() -> saved().active().cachedItems.size() == 1);
        grid.performItemClick(null, 0, 0);
        until(() -> details().contains("A long night."));
        assertTrue(details().contains("Ada Lane"));
    }

    @Test public void seriesScreenFetchesTheEpisodesOfAProviderSeries() throws Exception {
        category("Series", "Crime");
        until(() -> grid() != null && grid().getCount() == 1);
        grid().performItemClick(null, 0, 0);
        until(() -> details().contains("Arrival"));
        assertTrue(details().contains("Tide"));
    }

    /** Opens a home tile's catalogue screen and chooses one of its categories. */
    private void category(String tile, String name) throws Exception {
        activity = start();
        until(() -> texts(activity).contains("APP MAC"));
        click(activity.getWindow().getDecorView(), tile);
        View screen = activity.getWindow().getDecorView();
        ListView categories = (ListView) find(screen, "Category list");
        for (int i = 0; i < categories.getCount(); i++) {
            if (name.equals(categories.getItemAtPosition(i))) categories.performItemClick(null, i, i);
        }
    }

    /** The texts of the details page, once it is open. */
    private static String details() {
        return ShadowDialog.getLatestDialog() == null ? "" : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private GridView grid() { return (GridView) find(activity.getWindow().getDecorView(), "Content grid"); }
}
