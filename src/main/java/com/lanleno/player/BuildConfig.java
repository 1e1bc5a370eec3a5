package com.lanleno.player;

public final class BuildConfig {
    public static final boolean PLAY = false;
    public static final String APPLICATION_ID = "com.lanleno.player.beta";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "1.0.0-beta.14";
}
