package de.rendavia.mticket;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.view.ViewGroup;

/**
 * Class to handle the navigation drawer, contains methods which gain access for
 * the navigation drawer layout and {@link ActionBarDrawerToggle}.
 *
 */
public interface RenteroLibraryNavigationDrawerHandler {

    /**
     * Gets the custom layout from the calling application, which is visible in
     * the navigation drawer.
     *
     * @param activity
     *            the calling activity
     * @param drawer
     *            the container of the navigation drawer content
     * @param topView
     *            the drawerLayout in the activity
     * @return the View which should be shown in the navigation drawer
     */
    public View getNavigationDrawerLayout(Context activity, ViewGroup drawer,
                                          DrawerLayout topView);

    /**
     * Gets the {@link ActionBarDrawerToggle} assigned to the Activity.
     *
     * @param activity
     *            the calling activity
     * @param drawerLayout
     *            the drawerLayout in the activity
     * @return the drawerToggle
     * @see ActionBarDrawerToggle#setDrawerIndicatorEnabled(boolean)
     */
    public ActionBarDrawerToggle getActionBarDrawerToggle(Activity activity,
                                                          DrawerLayout drawerLayout);

}
