package com.lanleno.player;

import java.util.function.Predicate;

/**
 * Stateless filter that applies MainActivity.passesFilter to each stream item.
 */
public final class FilterPredicate implements Predicate {
        @Override public final boolean test(Object p1) {
        return MainActivity.passesFilter((StreamItem) p1);
    }
}
