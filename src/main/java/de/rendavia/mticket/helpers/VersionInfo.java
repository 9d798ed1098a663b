/*
 * Reads the running package's label, version name and version code from the package manager. Each
 * version getter gives an empty string when the package info cannot be found.
 */
package de.rendavia.mticket.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The host app's name and version as its package declares them.
 */
public final class VersionInfo {

    private VersionInfo() {
    }

    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : String.valueOf(info.versionName);
    }

    /**
     * @return the version code
     */
    public static String getVersionInfo(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for the basic package info only, and versionName and versionCode are
            // filled without extra flags.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
