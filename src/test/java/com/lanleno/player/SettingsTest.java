/*
 * Opens the Settings dialog from a home screen built on one saved film and checks its sections and
 * local-data actions. openSettings saves the playlist, starts MainActivity, stores it in activity
 * for the tests and returns the dialog's root view. Clicks go through AppDriver.click, or through
 * press for rows whose only text is their title. The second test works in order: it changes
 * preferences, seeds watch history and clears it, then resets all local data. Each step checks
 * SharedPreferences "player" or the saved library.
 */
package com.lanleno.player;

import static com.lanleno.player.AppDriver.click;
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
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The Settings screen opened from home: its seven sections and the actions that change local data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SettingsTest {
    /**
     * The one item the Settings tests save; its key names the history preferences seeded later.
     */
    private static final StreamItem FILM = new StreamItem("Night Train", "https://media.test/movie/u/p/7.mp4",
            "Drama", "Movies", "");

    private MainActivity activity;

    @Test public void eachSectionShowsItsOwnControls() throws Exception {
        View settings = openSettings();
        // Each pair is a section title and a control text that only that section is expected to
        // show.
        String[][] sections = {{"Appearance", "Picture size"}, {"Categories", "Show hidden content temporarily"},
            {"Playback", "Play next episode"}, {"Playlists & device", "HTTP for personal playlists"},
            {"Storage & privacy", "Clear watch history"}, {"App updates", "Check for updates"},
            {"Help & about", "Open-source licences"}};
        for (String[] section : sections) {
            click(settings, section[0]);
            for (String[] other : sections) {
                // other == section compares references, so the control text must be shown for the
                // chosen section and hidden for the other six.
                assertEquals(section[0] + " shows " + other[1], other == section, texts(settings).contains(other[1]));
            }
        }
        click(settings, "Categories");
        // With the single saved film, the test expects one category, and that one is shown.
        assertTrue(texts(settings).contains("1 / 1 shown"));
    }

    @Test public void settingsChangePreferencesClearHistoryAndResetLocalData() throws Exception {
        View settings = openSettings();
        SharedPreferences prefs = activity.getSharedPreferences("player", 0);
        click(settings, "Playback");
        // The toggle turns autoplay_next on from its false default.
        click(settings, "Play next episode");
        assertTrue(prefs.getBoolean("autoplay_next", false));
        click(settings, "Subtitles");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "English");
        // Choosing English in the language dialog stores "en", and the row's value text is updated
        // to match.
        assertEquals("en", prefs.getString("subtitle_language", ""));
        assertTrue(texts(settings).contains("English  ›"));

        // Seeds a resume position, a recent entry and a last live channel for "p1" so there is
        // history to clear.
        prefs.edit().putLong("position_" + FILM.key(), 95_000).putLong("recent_" + FILM.key(), 1)
                .putString("last_live_p1", "news").apply();
        click(settings, "Storage & privacy");
        press(settings, "Clear watch history");
        View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Clicks the second button of the confirm dialog, which the test relies on being the
        // confirming one.
        AppDriver.views(confirm, Button.class).get(1).performClick();
        assertFalse(prefs.contains("position_" + FILM.key()) || prefs.contains("recent_" + FILM.key())
                || prefs.contains("last_live_p1"));
        // Clearing history leaves other preferences such as the subtitle language in place.
        assertEquals("en", prefs.getString("subtitle_language", ""));

        // Read before the reset to show the device identity survives it.
        String mac = saved().pairing.optString("app_mac");
        press(settings, "Reset local data");
        AppDriver.latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reset is done once the library file exists again and the setup screen's "Proceed"
        // shows.
        until(() -> new File(activity.getFilesDir(), "library.enc").exists() && texts(activity).contains("Proceed"));
        assertTrue(saved().lists.isEmpty());
        assertEquals(mac, saved().pairing.optString("app_mac"));
        // The reset clears all preferences, including the subtitle language kept at 477.
        assertTrue(prefs.getAll().isEmpty());
    }

    /** Starts from a saved playlist and opens Settings from the home screen's tools. */
    private View openSettings() throws Exception {
        savePlaylist("", FILM);
        // Stored in the field so the test can read the activity's preferences and files.
        activity = start();
        until(() -> texts(activity).contains("APP MAC"));
        click(activity.getWindow().getDecorView(), "Settings");
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Presses the Settings row titled title: action rows carry no description, only their title text. */
    private static void press(View settings, String title) {
        View row = AppDriver.find(settings, title);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        // Runs what the click posted, so any dialog it opens is showing before the caller looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
