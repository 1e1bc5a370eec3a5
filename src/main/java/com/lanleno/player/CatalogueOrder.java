package com.lanleno.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Ordering rules for catalogue categories. */
public final class CatalogueOrder {
    private CatalogueOrder() {}

    /** Swaps a category with the one delta positions away, clamped inside the list. */
    public static List<String> move(List<String> categories, String selected, int delta) {
        List<String> result = new ArrayList<>(categories);
        int from = result.indexOf(selected);
        if (from < 0) return result;
        // The target is clamped, for example index 1 with delta -5 goes to 0. A move that clamps
        // onto itself leaves the list unchanged.
        int to = Math.max(0, Math.min(result.size() - 1, from + delta));
        Collections.swap(result, from, to);
        return result;
    }

    /** Applies the saved order, appends categories missing from it, then puts favourites first. */
    public static List<String> merge(List<String> categories, List<String> saved,
                                     Set<String> favourites) {
        List<String> result = new ArrayList<>();
        Set<String> remaining = new HashSet<>(categories);
        // Saved names no longer in categories are dropped. Duplicates appear once, because remove
        // succeeds only the first time.
        for (String category : saved) if (remaining.remove(category)) result.add(category);
        for (String category : categories) if (remaining.remove(category)) result.add(category);
        // List.sort is stable, so favourites move to the front while each group keeps its merged
        // order.
        result.sort((first, second) -> Boolean.compare(
                favourites.contains(second), favourites.contains(first)));
        return result;
    }
}
