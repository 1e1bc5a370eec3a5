/*
 * Filters catalogue streams for display. prepare calls key() on each stream with an empty category
 * id, and matches applies the folder, tab, parent, series, category and search rules in turn,
 * returning at the first one that fails.
 */
package com.lanleno.player;

import java.util.List;
import java.util.Locale;

final class CatalogueContent {
    private CatalogueContent() {
    }

    static void prepare(List<StreamItem> streams) {
        for (StreamItem stream : streams) {
            if (stream.categoryId.isEmpty()) stream.key();
        }
    }

    static boolean matches(StreamItem stream, String tab, String category,
                           String folder, String search, boolean folders) {
        if (folders && !stream.categoryId.isEmpty()) return false;
        if (!tab.equals("All") && !tab.equals("Favourites") && !tab.equals("Recent")
                && !stream.kind.equals(tab)) return false;
        if (!folder.isEmpty() && !stream.parentCategoryId.equals(folder)) return false;
        // At the top level, with no folder, search or folders mode, streams inside a parent are
        // hidden except in Recent and Favourites. For example, tab "All" with parent "x" returns
        // false.
        if (!folders && folder.isEmpty() && !stream.parentCategoryId.isEmpty()
                && search.isEmpty() && !tab.equals("Recent") && !tab.equals("Favourites"))
            return false;
        if (!stream.parentSeriesId.isEmpty() && !tab.equals("Recent")
                && !tab.equals("Favourites")) return false;
        if (!category.equals("All categories") && !stream.group.equals(category)) return false;
        // Locale.ROOT keeps lower-casing the same on every device. The search matches name and
        // group joined by a space.
        String query = search.toLowerCase(Locale.ROOT);
        return query.isEmpty() || (stream.name + " " + stream.group)
                .toLowerCase(Locale.ROOT).contains(query);
    }
}
