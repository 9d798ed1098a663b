package de.rendavia.mticket.helpers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import de.rendavia.mticket.common.HashUtil;

import java.lang.reflect.Method;

public class DeviceIdentifier {
    private static final String TAG = "c";

    private static String cachedId = null;

    /**
     * The id is resolved once per process and cached, and later calls return the cached value.
     * ANDROID_ID is used unless it is missing or equals the broken value checked below.
     */
    public static String getDeviceId(Context context) {
        // is it cached already?
        if (cachedId == null) {
            // try android_id
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // this is a broken android id
            if (id == null || id.equals("9774d56d682e549c")) {
                // try ro.serialno
                id = readSerialProperty();
                // A null or empty serial falls back to a hash of manufacturer, device and model.
                if (id == null || id.length() <= 0) {
                    // no usable id was found as last hope use a hash of the Build information
                    // these match also when two devices are the same brand and model
                    id = HashUtil.hash(Build.MANUFACTURER + " " + Build.DEVICE + " - '" + Build.MODEL + "'");
                }
            }

            // save device id
            cachedId = id;
        }

        return cachedId;
    }

    public static String getHashedDeviceId(Context context) {
        // In the Build fallback the id is already a hash, so here it is hashed a second time.
        return HashUtil.hash(getDeviceId(context));
    }

    /**
     * Uses reflection to get hardware serial.
     *
     * @return null if no serial property could be read.
     */
    private static String readSerialProperty() {
        // Any reflection failure leaves this null.
        String serial = null;

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (Exception ignore) {
            /*
             * ignore exception
             */
        }

        return serial;
    }

}
