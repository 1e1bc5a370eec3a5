package com.lanleno.player;

import java.util.function.Consumer;

/**
 * Routes an Exception, with the captured flag, to MainActivity.onFailure; other argument types
 * fail the cast.
 */
public final class FailureConsumer implements Consumer {
        public final MainActivity activity;
        public final boolean flag;

    public FailureConsumer(MainActivity activity, boolean flag) {
        this.activity = activity;
        this.flag = flag;
    }

        @Override public final void accept(Object p1) {
        MainActivity.onFailure(activity, flag, (Exception) p1);
    }
}
