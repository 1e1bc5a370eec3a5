package com.lanleno.player;

import java.util.function.BiConsumer;

/**
 * Forwards each string pair to MainActivity.acceptPair for the held activity.
 */
public final class ActivityPairConsumer implements BiConsumer {
        public final MainActivity activity;

    public ActivityPairConsumer(MainActivity activity) {
        this.activity = activity;
    }

        @Override public final void accept(Object p1, Object p2) {
        MainActivity.acceptPair(activity, (String) p1, (String) p2);
    }
}
