package com.lanleno.player;

import android.os.Bundle;

import java.util.function.Consumer;

/**
 * Passes an Exception and the captured Bundle to MainActivity.onBundleError for the held activity.
 */
public final class BundleConsumer implements Consumer {
        public final MainActivity activity;
        public final Bundle bundle;

    public BundleConsumer(MainActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
    }

        @Override public final void accept(Object p1) {
        MainActivity.onBundleError(activity, bundle, (Exception) p1);
    }
}
