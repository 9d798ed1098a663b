/*
 * Stores string values in a private SharedPreferences file named at construction, encrypting each
 * value with a key built from the context and the entry's own key before writing, and decrypting
 * it on read. Typed reads such as getInt go through getString and parse its text, so every value
 * shares one text form.
 */
package de.rendavia.mticket.sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;

import de.rendavia.mticket.crypto.DeviceKeyBuilder;
import de.rendavia.mticket.crypto.PrefsCipher;

/**
 * This wrapper of {@link android.content.SharedPreferences} performs
 * additional encryption of values.
 * It stores all data as string and provides helper methods for other data types.
 */
public final class EncryptedPrefs {

    /**
     * Name of the preferences file; every call opens this same file from the context it is given.
     */
    protected String prefsName;

    public EncryptedPrefs(String name) {
        prefsName = name;
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * It helps to write data into the encrypted preference
     */
    private SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    public final boolean contains(Context context, String key) {
        return getPrefs(context).contains(key);
    }

    public final void putString(Context context, String key, String value) {

        DeviceKeyBuilder keyBuilder = new DeviceKeyBuilder(context, key);
        String encryptedValue = PrefsCipher.encrypt(value, keyBuilder);

        // commit writes synchronously before returning.
        getEditor(context).putString(key, encryptedValue).commit();
    }

    public final String getString(Context context, String key, String defaultValue) {
        SharedPreferences prefs = getPrefs(context);
        String value = prefs.getString(key, defaultValue);
        // An absent key yields defaultValue, which is returned as given without decryption, so an
        // absent key with a null default gives null.
        if (value != null && !value.equals(defaultValue)) {
            DeviceKeyBuilder keyBuilder = new DeviceKeyBuilder(context, key);
            value = PrefsCipher.decrypt(value, keyBuilder);
        } else {
            value = defaultValue;
        }
        return value;
    }

    public final Integer getInt(Context context, String key, int defaultValue) {
        // The default is passed as text, so an absent key reads back as, say, "0" for 0 and parses
        // to 0; decrypted text that fails to parse also yields the default.
        String value = getString(context, key, String.valueOf(defaultValue));
        Integer i;
        try {
            i = Integer.valueOf(value);
        } catch (NumberFormatException e) {
            i = defaultValue;
        }
        return i;
    }

    public final void remove(Context context, String key) {
        getEditor(context).remove(key).commit();
    }

}
