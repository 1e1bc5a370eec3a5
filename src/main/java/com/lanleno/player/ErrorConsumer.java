package com.lanleno.player;

import java.util.function.Consumer;

/**
 * Routes an Exception, with the captured flag, to MainActivity.onError for the held activity.
 */
public final class ErrorConsumer implements Consumer {
        public final MainActivity activity;
        public final boolean flag;

    public ErrorConsumer(MainActivity activity, boolean flag) {
        this.activity = activity;
        this.flag = flag;
    }

        @Override public final void accept(Object p1) {
        MainActivity.onError(activity, flag, (Exception) p1);
    }
}
