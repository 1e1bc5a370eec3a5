/*
 * Builds a de-duplicated list of category entries from a playlist's Live, Movies and Series items.
 * It exposes per-kind ordering and show/hide switches, all stored through a CataloguePreferences
 * scoped to the playlist id ("none" without a playlist). Items with a category id use
 * CataloguePreferences.id. Items without one use the group id, so ungrouped items sharing kind and
 * group collapse into a single entry. Every show/hide write also sets the global "show_hidden"
 * preference to false.
 */
package com.lanleno.player;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Per-playlist category visibility and order for Live, Movies and Series. */
final class CategoryVisibility {
    static final class Entry {
        final String id;
        final String name;
        final String kind;

        Entry(String id, String name, String kind) {
            this.id = id;
            this.name = name;
            this.kind = kind;
        }
    }

    private final SharedPreferences prefs;
    private final CataloguePreferences options;
    private final List<Entry> entries = new ArrayList<>();

    CategoryVisibility(SharedPreferences prefs, LibraryStore.Playlist playlist) {
        this.prefs = prefs;
        // With a null playlist, entries stays empty, so entries returns an empty list and
        // shownCount returns 0 for any kind.
        options = new CataloguePreferences(prefs, playlist == null ? "none" : playlist.id);
        if (playlist == null) return;
        Set<String> seen = new HashSet<>();
        for (StreamItem item : playlist.items) {
            if (!Arrays.asList("Live", "Movies", "Series").contains(item.kind)) continue;
            String id = item.categoryId.isEmpty() ? options.groupId(item.kind, item.group) : CataloguePreferences.id(item);
            // The first item seen for an id supplies the entry's name and kind. Later items with
            // the same id are ignored.
            if (seen.add(id)) {
                // Categorised items use the first item's name. Ungrouped items use their group
                // text, or "Uncategorised" when it is empty.
                entries.add(new Entry(id, item.categoryId.isEmpty() ? (item.group.isEmpty() ? "Uncategorised" : item.group) : item.name, item.kind));
            }
        }
    }

    List<Entry> entries(String kind) {
        List<String> ids = new ArrayList<>();
        Map<String, Entry> byId = new HashMap<>();
        for (Entry entry : entries) if (entry.kind.equals(kind)) {
            ids.add(entry.id);
            byId.put(entry.id, entry);
        }
        List<Entry> rows = new ArrayList<>();
        // Order is stored per kind under a section such as "categories_Movies".
        for (String id : options.sorted("categories_" + kind, ids)) rows.add(byId.get(id));
        return rows;
    }

    boolean shown(Entry entry) {
        return !options.hidden(entry.id);
    }

    int shownCount(String kind) {
        int count = 0;
        for (Entry entry : entries) if (entry.kind.equals(kind) && shown(entry)) count++;
        return count;
    }

    void set(Entry entry, boolean shown) {
        options.setHidden(Collections.singletonList(entry.id), !shown);
        // Uses a separate editor from setHidden, so the two writes are applied independently.
        prefs.edit().putBoolean("show_hidden", false).apply();
    }

    void setAll(String kind, boolean shown) {
        List<String> ids = new ArrayList<>();
        for (Entry entry : entries) if (entry.kind.equals(kind)) ids.add(entry.id);
        // Every entry of the kind is written in one batch, whatever its current state.
        options.setHidden(ids, !shown);
        prefs.edit().putBoolean("show_hidden", false).apply();
    }
}
