/*
 * Saves a LibraryStore to library.enc in the app's files folder and loads it back through a fresh
 * instance. The tests also rename the file to its .bak backup, flip a byte, overwrite it with a
 * short file, and hand the store a DES key. Each time they check what loading recovers, what stays
 * in memory after a failed load, and what a failed identity save leaves in the pairing and on
 * disk.
 */
package com.lanleno.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The encrypted library file: what a save keeps, and what a damaged file or a failed save leaves. */
@RunWith(RobolectricTestRunner.class)
public class LibraryStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The store's file, which the tests read and rewrite directly to simulate interrupted or
     * damaged writes.
     */
    private final File file = new File(context.getFilesDir(), "library.enc");

    @Test public void aSavedLibraryLoadsBackWithItsPlaylistsItemsActiveIdAndPairing() throws Exception {
        LibraryStore library = new LibraryStore(context);
        LibraryStore.Playlist first = new LibraryStore.Playlist("p1", "One");
        LibraryStore.Playlist second = new LibraryStore.Playlist("p2", "Two");
        second.source = "https://cdn.test/get.php";
        second.updated = 42;
        second.managed = true;
        second.revision = "r3";
        second.expiry = "1900000000";
        StreamItem full = new StreamItem("", "", "", "", "");
        int number = 0;
        // Fills every public StreamItem field with a distinct value, int fields with 1, 2, 3 and
        // so on and the others with "<name>-v", so a field lost or swapped by the save shows up in
        // the loop further down.
        for (Field field : StreamItem.class.getFields()) {
            if (field.getType() == int.class) field.setInt(full, ++number);
            else field.set(full, field.getName() + "-v");
        }
        StreamItem plain = new StreamItem("Radio", "https://radio.test/a.mp3", "Radio", "Live", "");
        StreamItem episode = new StreamItem("Tide", "https://cdn.test/302.mkv", "Crime", "Series", "");
        // The episode names the full item's seriesId ("seriesId-v") as its parent series, linking
        // the two across the items and cachedItems lists.
        episode.parentSeriesId = full.seriesId;
        second.items.addAll(List.of(plain, full));
        second.cachedItems.add(episode);
        library.lists.addAll(List.of(first, second));
        library.activeId = "p2";
        // Two pairing entries are stored so the comparison below covers the whole pairing object
        // after a round trip.
        library.pairing.put("app_mac", "02:00:00:00:00:01").put("device_key", "123456");
        library.save();

        LibraryStore loaded = new LibraryStore(context);
        loaded.load();
        LibraryStore.Playlist back = loaded.active();
        // The first list keeps its position and the active list is found again through activeId
        // "p2".
        assertEquals("p1 p2 Two", loaded.lists.get(0).id + " " + back.id + " " + back.name);
        assertEquals("https://cdn.test/get.php 42 true r3 1900000000",
                back.source + " " + back.updated + " " + back.managed + " " + back.revision + " " + back.expiry);
        assertEquals(library.pairing.toString(), loaded.pairing.toString());
        // An item with a parent field comes back among the cached items, whichever list held it.
        assertEquals(List.of("Radio"), AppDriver.names(back.items));
        // The full item, which sat in items, comes back at the front of cachedItems, so only the
        // plain radio item stays in items.
        assertEquals(List.of("name-v", "Tide"), AppDriver.names(back.cachedItems));
        for (Field field : StreamItem.class.getFields()) {
            // The field name is the failure message, so a mismatch names the field that was not
            // kept.
            assertEquals(field.getName(), field.get(full), field.get(back.cachedItems.get(0)));
        }
        // A cached episode naming only its series takes the series' parent category.
        assertEquals("parentCategoryId-v", back.cachedItems.get(1).parentCategoryId);
    }

    @Test public void aDamagedFileFailsToLoadAndLeavesTheLibraryInMemory() throws Exception {
        LibraryStore library = new LibraryStore(context);
        // With no file present, loading leaves the library empty rather than failing.
        library.load();
        assertEquals(0, library.lists.size());
        library.lists.add(new LibraryStore.Playlist("p1", "One"));
        library.activeId = "p1";
        library.save();
        // A write cut short leaves only the backup, which is still read.
        assertTrue(file.renameTo(new File(file.getPath() + ".bak")));
        LibraryStore recovered = new LibraryStore(context);
        recovered.load();
        assertEquals("p1", recovered.active().id);

        // The read only succeeds if library.enc exists again after loading from the backup.
        byte[] data = Files.readAllBytes(file.toPath());
        // Flipping the lowest bit of the last byte makes decryption fail with
        // GeneralSecurityException rather than yield altered data.
        data[data.length - 1] ^= 1;
        Files.write(file.toPath(), data);
        assertThrows(GeneralSecurityException.class, library::load);
        // A short file that no save produced is refused with an IOException that carries a
        // readable message.
        Files.write(file.toPath(), new byte[28]);
        assertEquals("Saved library cannot be read.", assertThrows(IOException.class, library::load).getMessage());
        // Neither failed load changed the in-memory library: the active id, the list count and the
        // active list are those set before.
        assertEquals("p1 1 p1", library.activeId + " " + library.lists.size() + " " + library.active().id);
    }

    @Test public void aFailedSaveLeavesTheNewIdentityOutOfThePairing() throws Exception {
        // An 8-byte DES key makes ensureIdentity fail; the pairing must stay empty and no file may
        // be written.
        LibraryStore library = new LibraryStore(context, new SecretKeySpec(new byte[8], "DES"));
        assertThrows(GeneralSecurityException.class, library::ensureIdentity);
        assertEquals("{}", library.pairing.toString());
        assertFalse(file.exists());
    }
}
