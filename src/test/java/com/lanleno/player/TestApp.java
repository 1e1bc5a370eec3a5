package com.lanleno.player;

import android.app.Application;
import android.provider.Settings;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

/**
 * The host's part of every Robolectric run: the device key store stand-in, and an Android ID as
 * every real device has (Robolectric leaves it null).
 */
public class TestApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e2f8a41c07b93d6");
    }
}
