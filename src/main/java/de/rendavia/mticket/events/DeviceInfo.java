package de.rendavia.mticket.events;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * @return true if the class is on the class path, e.g. an optional payment SDK
     */
    public static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean hasClass(String className) {
        return isClassAvailable(className);
    }

    /**
     * @return device, Android version and screen, e.g. "Google Pixel 7, Android 14 (API 34), 1080x2400 420dpi"
     */
    public static String getDeviceInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + "), " + metrics.widthPixels + "x"
                + metrics.heightPixels + " " + metrics.densityDpi + "dpi";
    }
}
