package com.lanleno.player;

import java.util.function.Predicate;

/**
 * Keeps items that MainActivity.matchesCategoryName accepts for the stored category name.
 */
public final class CategoryNamePredicate implements Predicate {
        public final String categoryName;

    public CategoryNamePredicate(String categoryName) {
        this.categoryName = categoryName;
    }

        @Override public final boolean test(Object p1) {
        return MainActivity.matchesCategoryName(categoryName, (StreamItem) p1);
    }
}
