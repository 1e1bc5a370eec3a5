/*
 * Test helpers that run the real activity under Robolectric and act on it through its views.
 * provider() writes the fixed catalogue JSON to a folder and starts ProviderServer on it, and
 * savePlaylist() and saved() write and read the library as the app stores it. until() interleaves
 * main-looper idling with short sleeps so background io results get delivered, while texts(),
 * find(), views() and click() walk the visible view tree depth-first.
 */
package com.lanleno.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ProviderServer;

/** Drives the app as a user would: starts it, waits for its background work, reads and clicks views. */
final class AppDriver {
    private AppDriver() {}

    /** The provider stand-in's account and catalogue: a channel, a film and a series of two episodes. */
    static final String CATALOGUE = """
            {"username": "ana", "password": "pass word", "status": "Active", "exp_date": "4116744000",
             "allowed_output_formats": ["ts"], "get_php": 200,
             "live": {"categories": [{"category_id": "1", "category_name": "News"}],
                      "streams": [{"stream_id": "101", "name": "World News", "category_id": "1"}]},
             "vod": {"categories": [{"category_id": "5", "category_name": "Drama"}],
                     "streams": [{"stream_id": "7", "name": "Night Train", "category_id": "5",
                                  "container_extension": "mkv", "info": {"plot": "A long night.", "cast": "Ada Lane"}}]},
             "series": {"categories": [{"category_id": "9", "category_name": "Crime"}],
                        "streams": [{"series_id": "30", "name": "Harbour", "category_id": "9",
                                     "episodes": [{"id": "301", "episode_num": 1, "title": "Arrival", "season": 1},
                                                  {"id": "302", "episode_num": 2, "title": "Tide", "season": 1}]}]}}
            """;

    /** Starts the provider stand-in on this catalogue and lets personal playlists use its http address. */
    static ProviderServer provider(Path folder) throws Exception {
        Files.writeString(folder.resolve("provider.json"), CATALOGUE);
        // commit() writes the http permission synchronously, so it is already stored when the
        // activity starts and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("player", 0).edit()
                .putBoolean("allow_http", true).commit();
        return ProviderServer.start(folder);
    }

    /** The library as the app last saved it. */
    static LibraryStore saved() {
        // A fresh store loaded from disk shows what the app actually persisted, not any state held
        // in memory; load failures become unchecked so callers need no throws clause.
        LibraryStore library = new LibraryStore(RuntimeEnvironment.getApplication());
        try {
            library.load();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        return library;
    }

    static List<String> names(List<StreamItem> items) {
        List<String> names = new ArrayList<>();
        for (StreamItem item : items) names.add(item.name);
        return names;
    }

    /** Saves a library holding one playlist with these items, as an earlier import would have. */
    static LibraryStore.Playlist savePlaylist(String source, StreamItem... items) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LibraryStore library = new LibraryStore(context);
        library.load();
        // The identity is ensured before the playlist is added and saved, and the new playlist is
        // made active so the app opens on it.
        library.ensureIdentity();
        LibraryStore.Playlist playlist = new LibraryStore.Playlist("p1", "My playlist");
        playlist.source = source;
        playlist.items.addAll(java.util.Arrays.asList(items));
        library.lists.add(playlist);
        library.activeId = playlist.id;
        library.save();
        return playlist;
    }

    static MainActivity start() {
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, while the app's io threads work. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times with a 20 ms sleep each, about six seconds plus idling time,
        // before failing the test.
        for (int i = 0; i < 300; i++) {
            // Idling runs the tasks posted to the main thread, which is how results from the io
            // threads reach the views between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("Timed out waiting for the app");
    }

    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static String texts(View view) {
        // Invisible and gone views contribute nothing, and neither do their children, so only what
        // a user could see is collected.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The first visible view whose text or content description starts with label. */
    static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        CharSequence description = view.getContentDescription();
        // Because && binds tighter than ||, a view matches on its text or on its description; the
        // search is pre-order, so a card whose description matches is returned before any of its
        // own labels.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(label)
                || description != null && description.toString().startsWith(label)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The dialog shown last, once the main looper has run its show callbacks. */
    static AlertDialog latest() {
        // Idles first so a dialog whose showing was posted to the main looper is the one returned.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself is included when it has the type, followed by its descendants in
        // depth-first order.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    static void click(View root, String label) {
        View view = find(root, label);
        // On a miss the failure lists all visible text under the root, showing what could have
        // been clicked.
        if (view == null) fail("No view labelled " + label + " in:\n" + texts(root));
        view.performClick();
        // Idles after the click so work the click posted, such as opening or dismissing a dialog,
        // has run before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
