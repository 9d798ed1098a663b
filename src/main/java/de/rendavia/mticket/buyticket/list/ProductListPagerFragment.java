/*
 * Hosts the products and favourites tabs in a ViewPager fed by ProductTabAdapter, which hands each
 * tab this fragment's cart context and arguments. onStart restores the tab last saved in
 * preferences, falling back to the products tab when the saved id or its position is unknown, and
 * then attaches the navigation tabs. onStop saves the current tab's id and detaches them. Child
 * ProductListFragments read the cart context back through getConFragment.
 */
package de.rendavia.mticket.buyticket.list;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.BuyFragment;
import de.rendavia.mticket.common.PreferenceUtils;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rentero.mobile.android.R;

public class ProductListPagerFragment extends BuyFragment {

    public static final String TAG = "g";

    private ViewPager pager;
    private ProductTabAdapter tabAdapter;
    private ProductTab activeTab;

    public ProductListPagerFragment() {
    }

    public ProductListPagerFragment(final CartContextProvider conFragment) {
        super(conFragment);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_productlist_pager, container, false);

        this.pager = (ViewPager) view.findViewById(R.id.rentero_productlist_pager);
        // getChildFragmentManager makes the tab fragments children of this one, which is how
        // ProductListFragment reaches this fragment through getParentFragment.
        this.tabAdapter = new ProductTabAdapter(getActivity(), getChildFragmentManager(), getConFragment(), getArguments());
        // An offscreen limit of 1 keeps the page next to the current one alive, which with two
        // tabs keeps both fragments created.
        this.pager.setOffscreenPageLimit(1);
        this.pager.setAdapter(this.tabAdapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Example: a saved id of 1 maps to FAVORITES at position 1, while an id that fromId does
        // not know falls back to PRODUCTS.
        final int lastActiveTabId = PreferenceUtils.getInt(getActivity(), MobileShopPrefKey.LAST_ACTIVE_PRODUCT_TAB, ProductTab.PRODUCTS.getId());
        ProductTab tab = ProductTab.fromId(lastActiveTabId);
        if (tab == null) {
            tab = ProductTab.PRODUCTS;
        }
        final ProductTabAdapter tabAdapter = (ProductTabAdapter) this.pager.getAdapter();
        int position = tabAdapter.positionOf(tab);
        if (position < 0) {
            position = 0;
        }

        getNavigationController().attachTabs();
        this.activeTab = tab;
        this.pager.setCurrentItem(position);
    }

    @Override
    public void onStop() {
        final int position = this.pager.getCurrentItem();
        final ProductTabAdapter tabAdapter = (ProductTabAdapter) this.pager.getAdapter();
        final ProductTab activeTab = tabAdapter.getTab(position);
        // The tab id, not the position, is stored; onStart maps it back to a position through
        // positionOf.
        PreferenceUtils.putInt(getActivity(), MobileShopPrefKey.LAST_ACTIVE_PRODUCT_TAB, activeTab.getId());
        getNavigationController().detachTabs();
        super.onStop();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

}
