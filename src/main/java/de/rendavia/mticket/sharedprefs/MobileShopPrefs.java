/*
 * Gives typed access to preference entries named by MobileShopPrefKey through one EncryptedPrefs
 * file. Every setter stores String.valueOf of its value and every getter parses that text back, so
 * putInt of 42 is kept as "42" and read as 42.
 */
package de.rendavia.mticket.sharedprefs;

import android.content.Context;

public class MobileShopPrefs {

    /**
     * Shared by all static methods, so every key lives in the same file.
     */
    private static EncryptedPrefs prefs = new EncryptedPrefs("mTicketPrefs");

    public static boolean hasKey(Context context, MobileShopPrefKey key) {
        return prefs.contains(context, key.key);
    }

    public static void putString(Context context, MobileShopPrefKey key, String value) {
        prefs.putString(context, key.key, value);
    }

    public static void putLong(Context context, MobileShopPrefKey key, Long value) {
        prefs.putString(context, key.key, String.valueOf(value));
    }

    public static void putInt(Context context, MobileShopPrefKey key, Integer value) {
        prefs.putString(context, key.key, String.valueOf(value));
    }

    public static void putBoolean(Context context, MobileShopPrefKey key, Boolean value) {
        prefs.putString(context, key.key, String.valueOf(value));
    }

    /**
     * Stores any value by its String.valueOf text, as the typed setters do.
     */
    public static void put(Context context, MobileShopPrefKey key, Object value) {
        prefs.putString(context, key.key, String.valueOf(value));
    }

    public static String getString(Context context, MobileShopPrefKey key, String defaultValue) {
        return prefs.getString(context, key.key, defaultValue);
    }

    /**
     * Unlike getInt there is no fallback: stored text that is not a whole number makes
     * Long.valueOf throw NumberFormatException.
     */
    public static Long getLong(Context context, MobileShopPrefKey key, long defaultValue) {
        return Long.valueOf(prefs.getString(context, key.key,
                String.valueOf(defaultValue)));
    }

    public static Integer getInt(Context context, MobileShopPrefKey key, int defaultValue) {
        return prefs.getInt(context, key.key, defaultValue);
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so any other stored text
     * reads as false, while an absent key reads as the default.
     */
    public static Boolean getBoolean(Context context, MobileShopPrefKey key, boolean defaultValue) {
        return Boolean.valueOf(prefs.getString(context, key.key,
                String.valueOf(defaultValue)));
    }

    /**
     * A choice that was never stored reads as false.
     */
    public static Boolean getBoolean(Context context, MobileShopPrefKey key) {
        return getBoolean(context, key, false);
    }

    public static void remove(Context context, MobileShopPrefKey key) {
        prefs.remove(context, key.key);
    }
}
