/*
 * Static shortcuts onto MobileShopPrefs, keyed by MobileShopPrefKey. Each typed getter or setter
 * hands its arguments straight on. Several further names forward to those same methods, so every
 * variant reads and writes the same stored entries.
 */
package de.rendavia.mticket.common;

import android.content.Context;

import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;

/**
 * Reads and writes the library's preferences through the encrypted {@link MobileShopPrefs}.
 */
public final class PreferenceUtils {

    /**
     * Holds only static methods and is never instantiated.
     */
    private PreferenceUtils() {
    }

    public static boolean contains(Context context, MobileShopPrefKey key) {
        return MobileShopPrefs.hasKey(context, key);
    }

    public static String getString(Context context, MobileShopPrefKey key, String defaultValue) {
        // What comes back for a missing key is decided by MobileShopPrefs, which is given
        // defaultValue.
        return MobileShopPrefs.getString(context, key, defaultValue);
    }

    public static String getStringPref(Context context, MobileShopPrefKey key, String defaultValue) {
        // Same result as getString; it is another name for the same read.
        return getString(context, key, defaultValue);
    }

    public static String getPreference(Context context, MobileShopPrefKey key, String defaultValue) {
        return getString(context, key, defaultValue);
    }

    public static void putString(Context context, MobileShopPrefKey key, String value) {
        MobileShopPrefs.putString(context, key, value);
    }

    /**
     * Stores the value's text; the typed getters read it back.
     */
    public static void put(Context context, MobileShopPrefKey key, Object value) {
        // Any object may be passed; the typed getters read its stored text back.
        MobileShopPrefs.put(context, key, value);
    }

    public static Integer getInt(Context context, MobileShopPrefKey key, int defaultValue) {
        // The int default is boxed on return, so callers receive an Integer.
        return MobileShopPrefs.getInt(context, key, defaultValue);
    }

    public static void putInt(Context context, MobileShopPrefKey key, int value) {
        MobileShopPrefs.putInt(context, key, value);
    }

    public static void putValue(Context context, MobileShopPrefKey key, int value) {
        // Stores an int exactly as putInt does.
        putInt(context, key, value);
    }

    public static Long getLong(Context context, MobileShopPrefKey key, long defaultValue) {
        return MobileShopPrefs.getLong(context, key, defaultValue);
    }

    /**
     * Same read as getLong.
     */
    public static Long getLongPref(Context context, MobileShopPrefKey key, long defaultValue) {
        return getLong(context, key, defaultValue);
    }

    public static Boolean getBoolean(Context context, MobileShopPrefKey key, boolean defaultValue) {
        return MobileShopPrefs.getBoolean(context, key, defaultValue);
    }

    public static void setBoolean(Context context, MobileShopPrefKey key, boolean value) {
        // Writes through putBoolean, so getBoolean reads the value back.
        MobileShopPrefs.putBoolean(context, key, value);
    }

    public static void remove(Context context, MobileShopPrefKey key) {
        MobileShopPrefs.remove(context, key);
    }

    public static void removePreference(Context context, MobileShopPrefKey key) {
        // Another name for remove; it clears the same entry.
        remove(context, key);
    }

    public static void removePref(Context context, MobileShopPrefKey key) {
        // Another name for remove as well.
        remove(context, key);
    }
}
