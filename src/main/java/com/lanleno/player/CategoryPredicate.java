package com.lanleno.player;

import java.util.function.Predicate;

/**
 * Filter that keeps stream items for which MainActivity.matchesCategory accepts the stored
 * category.
 */
public final class CategoryPredicate implements Predicate {
        public final String category;

    public CategoryPredicate(String category) {
        this.category = category;
    }

        @Override public final boolean test(Object p1) {
        return MainActivity.matchesCategory(category, (StreamItem) p1);
    }
}
