/*
 * Defines the Live TV theme preference key and its two values.
 */
package com.lanleno.player;

final class LiveTvTheme {
    static final String KEY = "live_tv_theme";
    static final String CLASSIC = "classic";
    static final String GUIDE = "guide";

    private LiveTvTheme() {}

    static boolean isGuide(String theme) {
        return GUIDE.equals(theme);
    }
}
