/*
 * Covers the home screen's Wallpaper and Support dialogs, the EpisodePanel, PlayerActivity's
 * failed licence check across recreation, and PlayerActivity.GuardedSource's transport check.
 * Tests that need the home screen first save a playlist through AppDriver and wait for "APP MAC".
 * The panel and source tests build their objects directly. The source test wraps an anonymous
 * DataSource that records each URI it is asked to open and reports 7 from open. backdrop draws the
 * HomeScreen background into a small bitmap so two wallpapers can be compared pixel by pixel.
 */
package com.lanleno.player;

import static com.lanleno.player.AppDriver.click;
import static com.lanleno.player.AppDriver.savePlaylist;
import static com.lanleno.player.AppDriver.start;
import static com.lanleno.player.AppDriver.texts;
import static com.lanleno.player.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class ScreensTest {
    @Test public void wallpaperChosenFromHomeIsSavedAndDrawnOnHome() throws Exception {
        savePlaylist("", new StreamItem("News", "https://tv.test/live/1.m3u8", "News", "Live", ""));
        MainActivity activity = start();
        until(() -> texts(activity).contains("APP MAC"));
        // Captures the wallpaper before the change, for the pixel comparison at 321.
        Bitmap before = backdrop(activity);
        click(activity.getWindow().getDecorView(), "Wallpaper");
        GridView grid = AppDriver.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class).get(0);
        // Clicks the grid position that Wallpapers.index gives for "aurora"; no item view is
        // passed.
        grid.performItemClick(null, Wallpapers.index("aurora"), 0);
        SharedPreferences prefs = activity.getSharedPreferences("player", 0);
        assertEquals("aurora", WallpaperPicker.selected(prefs));
        // sameAs compares pixels, so this fails unless the home background was redrawn with the
        // new wallpaper.
        assertFalse(backdrop(activity).sameAs(before));
        // A stored name with no matching wallpaper reads back as "midnight", the fallback the test
        // expects.
        prefs.edit().putString("home_wallpaper", "retired-style").apply();
        assertEquals("midnight", WallpaperPicker.selected(prefs));
    }

    @Test public void supportScreenFromHomeShowsItsQrCode() throws Exception {
        savePlaylist("", new StreamItem("News", "https://tv.test/live/1.m3u8", "News", "Live", ""));
        MainActivity activity = start();
        until(() -> texts(activity).contains("APP MAC"));
        click(activity.getWindow().getDecorView(), "Support");
        View qr = AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Support QR");
        assertTrue(((android.widget.ImageView) qr).getDrawable() != null);
    }

    @Test public void episodePanelListsTheOtherEpisodesInOrderAndPlaysTheChosenOne() throws Exception {
        MainActivity activity = start();
        StreamItem first = episode(1, 1), second = episode(1, 2), next = episode(2, 1);
        List<StreamItem> chosen = new ArrayList<>();
        // chosen::add records every episode the panel asks to play; the last callback does nothing
        // here.
        EpisodePanel panel = new EpisodePanel(activity, activity.getSharedPreferences("player", 0),
                new PosterLoader(), chosen::add, () -> {});
        // A film without season or series fields gives no panel.
        assertFalse(panel.show(new StreamItem("Film", "https://v.test/f.mp4", "", "Movies", ""),
                Arrays.asList(first, second), 1, 2, false));
        // An episode whose list holds only itself has nothing else to offer, so show returns
        // false.
        assertFalse(panel.show(first, Arrays.asList(first), 1, 2, false));
        // The list is passed out of order, and 11 and 12 are view ids the panel is expected to
        // wire for focus.
        assertTrue(panel.show(second, Arrays.asList(next, second, first), 11, 12, false));
        assertEquals(View.VISIBLE, panel.getVisibility());
        String shown = texts(panel);
        // The panel lists episodes in season-then-episode order: S1 E1, S1 E2, then S2 E1.
        assertTrue(shown.indexOf("S1 E1") < shown.indexOf("S1 E2") && shown.indexOf("S1 E2") < shown.indexOf("S2 E1"));
        View resume = panel.findViewById(panel.firstTarget());
        assertEquals(11, resume.getNextFocusDownId());
        // The focus ids given to show become the first target's down and up neighbours, linking
        // the panel to the views around it.
        assertEquals(12, resume.getNextFocusUpId());
        // Clicks by content description; the chosen episode reaches the callback and nothing else
        // does.
        click(panel, "Season 2 episode 1");
        assertEquals(Arrays.asList(next), chosen);
    }

    @Test public void playerStopsAtTheLicenceCheckWithItsMessageAndKeepsTheNextTitleOnRecreation() throws Exception {
        StreamItem film = new StreamItem("Night Train", "https://media.test/movie/u/p/7.mp4", "Drama", "Movies", "");
        savePlaylist("", film, new StreamItem("Day Trip", "https://media.test/movie/u/p/8.mp4", "Comedy", "Movies", ""));
        // Opens the film from playlist "p1" by its key; the test expects playback to stop at the
        // licence check.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, new Intent()
                .putExtra("playlist", "p1").putExtra("item", film.key())).setup();
        until(() -> texts(controller.get()).contains("Cannot verify activation"));
        // Moves on to the next title, Day Trip, before the activity is recreated.
        click(controller.get().getWindow().getDecorView(), "Next channel or title");
        controller.recreate();
        until(() -> texts(controller.get()).contains("Cannot verify activation"));
        // After recreation the player still shows Day Trip, not the title from the launch intent.
        assertTrue(texts(controller.get()).contains("Day Trip") && !texts(controller.get()).contains("Night Train"));
    }

    @Test public void playbackSourceOpensHttpsAlwaysAndHttpOnlyWhenAllowed() throws Exception {
        List<Uri> opened = new ArrayList<>();
        DataSource wrapped = new DataSource() {
            @Override public void addTransferListener(TransferListener listener) {}
            @Override public long open(DataSpec spec) { opened.add(spec.uri); return 7; }
            @Override public int read(byte[] target, int offset, int length) { return -1; }
            @Override public Uri getUri() { return null; }
            @Override public void close() {}
        };
        Uri http = Uri.parse("http://media.test/movie/u/p/7.mkv"), https = Uri.parse("https://media.test/7.mkv");
        IOException refused = assertThrows(IOException.class,
                () -> new PlayerActivity.GuardedSource(wrapped, false).open(new DataSpec(http)));
        assertEquals("Unsupported or disabled transport.", refused.getMessage());
        // Even with http allowed, an ftp URI is refused.
        assertThrows(IOException.class, () -> new PlayerActivity.GuardedSource(wrapped, true)
                .open(new DataSpec(Uri.parse("ftp://media.test/7.mkv"))));
        assertEquals(7, new PlayerActivity.GuardedSource(wrapped, false).open(new DataSpec(https)));
        assertEquals(7, new PlayerActivity.GuardedSource(wrapped, true).open(new DataSpec(http)));
        // Only the two accepted opens reached the wrapped source, in call order.
        assertEquals(Arrays.asList(https, http), opened);
    }

    /** The home screen's wallpaper, drawn small. */
    private static Bitmap backdrop(MainActivity activity) {
        Drawable wallpaper = AppDriver.views(activity.getWindow().getDecorView(), HomeScreen.class).get(0).getBackground();
        // 128 by 72 keeps the 960 by 540 screen's 16:9 shape at a small size.
        Bitmap bitmap = Bitmap.createBitmap(128, 72, Bitmap.Config.ARGB_8888);
        wallpaper.setBounds(0, 0, 128, 72);
        wallpaper.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static StreamItem episode(int season, int number) {
        // The file name joins season and number, so season 1 episode 2 gives "12.mp4".
        StreamItem item = new StreamItem("Episode " + number, "https://v.test/series/u/p/" + season + number + ".mp4",
                "Show", "Series", "");
        // All three test episodes share this series id and differ only in season and episode.
        item.parentSeriesId = "77";
        item.season = season;
        item.episode = number;
        return item;
    }
}
