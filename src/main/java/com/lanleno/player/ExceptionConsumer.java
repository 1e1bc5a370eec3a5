package com.lanleno.player;

import java.util.function.Consumer;

/**
 * Passes each Exception to MainActivity.onException for the held activity; non-Exceptions fail the
 * cast.
 */
public final class ExceptionConsumer implements Consumer {
        public final MainActivity activity;

    public ExceptionConsumer(MainActivity activity) {
        this.activity = activity;
    }

        @Override public final void accept(Object p1) {
        MainActivity.onException(activity, (Exception) p1);
    }
}
