/*
 * Checks the Live TV guide from choosing a channel up to its device-access check. The guide layout
 * is stored in preferences before MainActivity is built with a controller kept for pause and
 * resume. A local provider serves the chosen channel, so what stops the preview is the activation
 * check, and the test then confirms nothing was saved as paired or as recently watched.
 */
package com.lanleno.player;

import static com.lanleno.player.AppDriver.click;
import static com.lanleno.player.AppDriver.find;
import static com.lanleno.player.AppDriver.saved;
import static com.lanleno.player.AppDriver.savePlaylist;
import static com.lanleno.player.AppDriver.texts;
import static com.lanleno.player.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.ProviderServer;

/** The Live TV guide and its channel preview, which checks the device's activation before it plays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class GuideTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void guidePreviewOfAChosenChannelStopsAtTheLicenceCheck() throws Exception {
        ProviderServer provider = AppDriver.provider(folder.getRoot().toPath());
        // The provider serves this channel, so only the licence check stands between it and playback.
        StreamItem news = new StreamItem("World News", provider.url() + "live/ana/pass%20word/101.ts",
                "News", "Live", "");
        savePlaylist("", news, new StreamItem("Radio", "https://radio.test/a.mp3", "Music", "Live", ""));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("player", 0);
        // Stores the guide layout so that Live TV opens as the guide.
        prefs.edit().putString(LiveTvTheme.KEY, LiveTvTheme.GUIDE).commit();
        try {
            // The controller is kept so the test can pause and resume the activity.
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = app.get();
            until(() -> texts(activity).contains("APP MAC"));
            click(activity.getWindow().getDecorView(), "Live TV");
            View guide = activity.getWindow().getDecorView();
            // With no channel chosen, leaving the app and coming back keeps the prompt.
            app.pause().resume();
            assertTrue(texts(guide).contains("Select a channel to start the preview."));
            ListView categories = (ListView) find(guide, "Category list");
            // News sits at index 2 of the guide's category list and holds one channel.
            assertEquals("News", categories.getItemAtPosition(2));
            categories.performItemClick(null, 2, 2);
            ListView channels = (ListView) find(guide, "Channel list");
            assertEquals(1, channels.getCount());
            channels.performItemClick(null, 0, 0);
            assertTrue(texts(guide).contains("Opening your channel…"));
            // The activation service never answers: the preview retries on its 1, 2, 4 and 8 s clock, then refuses.
            until(() -> {
                // Each poll advances the main looper's clock by one second, so the retries fall
                // due without real waiting.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return texts(guide).contains("Could not verify device access.");
            });
            assertTrue(texts(guide).contains("World News"));
            // No token is saved to the pairing after the refusal.
            assertTrue(saved().pairing.optString("token").isEmpty());
            // A refused channel is recorded neither as recent nor as the playlist's last live
            // channel.
            assertFalse(prefs.contains("recent_" + news.key()) || prefs.contains("last_live_p1"));
        } finally {
            // Stops the provider even when an assertion fails.
            provider.stop();
        }
    }
}
