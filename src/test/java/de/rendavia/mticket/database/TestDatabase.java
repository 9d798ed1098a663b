/*
 * Gives each test a fresh DatabaseProvider on the Robolectric application. It fixes the ANDROID_ID
 * and initializes BackendConfig, then sets the provider's private static sInstance to null through
 * reflection. That way getInstance builds a new provider instead of handing back the one from an
 * earlier test.
 */
package de.rendavia.mticket.database;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import de.rendavia.mticket.backend.BackendConfig;

/**
 * Opens the app's database anew for each test, on the test's application and the first backend.
 */
public final class TestDatabase {

    private TestDatabase() {
    }

    public static DatabaseProvider open() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        BackendConfig.init(context);
        Field instance = DatabaseProvider.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return DatabaseProvider.getInstance(context);
    }
}
