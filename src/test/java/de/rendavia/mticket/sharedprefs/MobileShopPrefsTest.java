/*
 * Checks that a string written through MobileShopPrefs does not appear in plain text in the
 * mTicketPrefs file, yet reads back unchanged. It also checks that a long written through
 * PreferenceUtils round-trips, and that a stored value copied under another key reads as null.
 */
package de.rendavia.mticket.sharedprefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.rendavia.mticket.common.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class MobileShopPrefsTest {

    @Test
    public void valuesAreStoredEncryptedAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID is set first, so the same device id is in place for every write and
        // read in the test.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");

        MobileShopPrefs.putString(context, MobileShopPrefKey.CUSTOMER_USERNAME, "anna");
        PreferenceUtils.put(context, MobileShopPrefKey.CART_LAST_CHANGE_DATE, 1234567890123L);

        // Reads the raw stored string directly from SharedPreferences, bypassing MobileShopPrefs,
        // to see what is on disk.
        String stored = context.getSharedPreferences("mTicketPrefs", Context.MODE_PRIVATE)
                .getString(MobileShopPrefKey.CUSTOMER_USERNAME.key, null);
        assertFalse(stored.contains("anna"));
        assertEquals("anna", MobileShopPrefs.getString(context, MobileShopPrefKey.CUSTOMER_USERNAME, null));
        assertEquals(1234567890123L, PreferenceUtils.getLongPref(context, MobileShopPrefKey.CART_LAST_CHANGE_DATE, 0L).longValue());

        // a value encrypted under another key's material does not decrypt
        context.getSharedPreferences("mTicketPrefs", Context.MODE_PRIVATE).edit()
                .putString(MobileShopPrefKey.CUSTOMER_PASSWORD.key, stored).commit();
        // getString gives back its null default because the copied value does not decrypt under
        // CUSTOMER_PASSWORD.
        assertNull(MobileShopPrefs.getString(context, MobileShopPrefKey.CUSTOMER_PASSWORD, null));
    }
}
