package com.lanleno.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app as a user would: starts it, waits for its background work, reads and clicks views. */
final class AppDriver {
    private AppDriver() {}

    /** Saves a library holding one playlist with these items, as an earlier import would have. */
    static LibraryStore.Playlist savePlaylist(String source, StreamItem... items) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LibraryStore library = new LibraryStore(context);
        library.load();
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
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, while the app's io threads work. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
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

    static void click(View root, String label) {
        View view = find(root, label);
        if (view == null) fail("No view labelled " + label + " in:\n" + texts(root));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
