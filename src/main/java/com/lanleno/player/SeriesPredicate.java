package com.lanleno.player;

import java.util.function.Predicate;

/**
 * Keeps items that MainActivity.inSeries relates to the captured reference item.
 */
public final class SeriesPredicate implements Predicate {
        public final StreamItem item;

    public SeriesPredicate(StreamItem item) {
        this.item = item;
    }

        @Override public final boolean test(Object p1) {
        return MainActivity.inSeries(item, (StreamItem) p1);
    }
}
