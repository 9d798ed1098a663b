package de.rendavia.mticket.helpers;

import android.content.res.Resources;

import de.rentero.mobile.android.R;

public final class ResourceUtils {

    private static String cachedPackageName;

    public static CharSequence getStringByName(Resources resources, String name) {
        // handle binding values
        String resName = name;
        // Strips the 8-character "@string/" prefix, e.g. "@string/foo" looks up "foo".
        if (name.startsWith("@string/")) {
            resName = name.substring(8);
        }

        int resId = resources.getIdentifier(resName, "string", getResourcePackage(resources));

        if (resId != 0) {
            return resources.getText(resId);
        }

        // Unknown names come back unchanged, with any prefix still attached.
        return name;
    }

    /**
     * Get a resource id of a resource.
     *
     * @param defType   type of resource e.g. string, array, id, drawable, etc...
     */
    public static int getResourceId(Resources resources, String name, String defType) {
        return resources.getIdentifier(name, defType, getResourcePackage(resources));
    }

    /**
     * Caches the package from the first Resources passed in. Later calls return that cached
     * package whatever Resources they pass.
     */
    public static String getResourcePackage(Resources resources) {
        String packageName = cachedPackageName;
        if (packageName == null) {
            packageName = resources.getResourcePackageName(R.raw.info_options);
            cachedPackageName = packageName;
        }
        return packageName;
    }

    /**
     * Get localized locale based on strings which are loaded for the current locale.
     */
    public static CharSequence getLocaleString(Resources resources) {
        // If that string resource is missing, the literal "rentero_locale" is returned.
        return ResourceUtils.getStringByName(resources, "rentero_locale");
    }

}
