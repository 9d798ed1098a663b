package de.rendavia.mticket;

import android.content.Context;
import android.view.View;

/**
 * Supplies the host app's tab bar, shown below the library's screens.
 */
public interface RenteroLibraryTabBarHandler {

    /**
     * @param defaultTabBarLayout the container the tab bar is added to
     * @return the tab bar view
     */
    View getTabBarLayout(Context context, View defaultTabBarLayout);
}
