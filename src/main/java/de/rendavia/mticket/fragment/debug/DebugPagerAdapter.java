/*
 * Supplies the pages of the debug pager: app info at position 0 and the log at position 1. getItem
 * creates each page fresh, and getPageTitle gives it a matching title.
 */
package de.rendavia.mticket.fragment.debug;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.rendavia.mticket.placeholder.PlaceholderFragment;
import de.rendavia.mticket.fragment.debug.log.LogFragment;
import de.rentero.mobile.android.R;

public final class DebugPagerAdapter extends FragmentPagerAdapter {

    /**
     * Public and read by DebugPagerFragment for the offscreen limit. While it stays 2, the pager
     * asks only for positions 0 and 1, so the placeholder case at 2 and the null default are not
     * reached.
     */
    public static int PAGE_COUNT = 2;

    private final Context context;

    public DebugPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return new AppInfoFragment(); // version
            case 1:
                return new LogFragment(); // log
            case 2:
                return new PlaceholderFragment(); // debug
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position){
            case 0:
                return context.getString(R.string.rentero_tab_version);
            case 1:
                return context.getString(R.string.rentero_tab_log);
            case 2:
                return context.getString(R.string.rentero_tab_debug);
            default:
                return super.getPageTitle(position);
        }
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
