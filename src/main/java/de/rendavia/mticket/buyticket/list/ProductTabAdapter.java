/*
 * Supplies ProductListPagerFragment's ViewPager with one fragment and one title per tab, in the
 * fixed order PRODUCTS then FAVORITES held in the tabs list. Positions are indexes into that list,
 * and positionOf and getTab convert between a tab and its position. getItem builds either a
 * ProductListFragment carrying the pager's arguments or a FavouriteListFragment, both given the
 * same cart context; FragmentPagerAdapter calls it only when no fragment exists yet for a
 * position. A tab without a case raises an IllegalStateException whose message lists the tab, the
 * adapter's tabs and every enum value.
 */
package de.rendavia.mticket.buyticket.list;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.rendavia.mticket.common.CollectionUtils;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ProductTabAdapter extends FragmentPagerAdapter {

    private static final String TAG = "f";

    private final Context context;
    private final ArrayList<ProductTab> tabs = new ArrayList<ProductTab>();
    private final CartContextProvider fragmentContext;
    private final Bundle arguments;

    public ProductTabAdapter(final Context context,
                             final FragmentManager fm,
                             final CartContextProvider fragmentContext,
                             final Bundle arguments) {
        super(fm);
        this.context = context;
        this.fragmentContext = fragmentContext;
        this.arguments = arguments;

        this.tabs.add(ProductTab.PRODUCTS);
        this.tabs.add(ProductTab.FAVORITES);
    }

    @Override
    public Fragment getItem(final int position) {
        final ProductTab tab = this.tabs.get(position);
        switch (tab) {
            case PRODUCTS:
                final ProductListFragment fragment = new ProductListFragment(this.fragmentContext);
                // The pager's arguments are set on the products fragment, so a category id passed
                // to the pager reaches ProductListFragment.
                fragment.setArguments(this.arguments);
                return fragment;

            case FAVORITES:
                return new FavouriteListFragment(this.fragmentContext);
            default:
                throw unknownTabException(tab);
        }
    }

    @Override
    public int getCount() {
        return this.tabs.size();
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        final ProductTab tab = this.tabs.get(position);
        switch (tab) {
            case PRODUCTS:
                return getTabTitle(R.string.tab_name_products);
            case FAVORITES:
                return getTabTitle(R.string.tab_name_favorites);
            default:
                throw unknownTabException(tab);
        }
    }

    private String getTabTitle(final int titleId) {
        // A fixed German locale makes the upper-casing independent of the device locale.
        return this.context.getString(titleId).toUpperCase(Locale.GERMANY);
    }

    public final int positionOf(final ProductTab tab) {
        // indexOf gives -1 for a tab not in the list, and ProductListPagerFragment treats that as
        // position 0.
        return this.tabs.indexOf(tab);
    }

    public final ProductTab getTab(final int position) {
        return this.tabs.get(position);
    }

    private IllegalStateException unknownTabException(final ProductTab tab) {
        // Setting the adapter's tabs beside the hand-listed tabs and the enum's values shows which
        // list the unexpected tab is missing from.
        final String details =
                "tab=" + describeTab(tab)
                        + " tabs=" + describeTabs(this.tabs)
                        + " known=" + describeTabs(CollectionUtils.toList(ProductTab.PRODUCTS, ProductTab.FAVORITES))
                        + " enumValues=" + describeTabs(Arrays.asList(ProductTab.values()));
        return new IllegalStateException(details);
    }

    private static String describeTabs(final List<ProductTab> tabs) {
        final StringBuilder sb = new StringBuilder("[");
        for (final ProductTab tab : tabs) {
            // A length above 1 means an entry already follows the opening bracket, so commas go
            // only between entries, giving for example [Tab@h1{PRODUCTS(0)},
            // Tab@h2{FAVORITES(1)}], where h1 and h2 are identity hash codes.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(describeTab(tab));
        }
        return sb.append("]").toString();
    }

    private static String describeTab(final ProductTab tab) {
        if (tab == null) {
            return "null";
        }
        return "Tab@" +
                System.identityHashCode(tab) + "{" +
                tab.toString() + "(" + tab.getId() + ")}";
    }

}
