/*
 * Hosts the debug screen: it inflates a ViewPager and fills it with a DebugPagerAdapter that uses
 * the child fragment manager, so the pages are nested inside this fragment. It hides the app
 * navigation when stopped and needs no authentication.
 */
package de.rendavia.mticket.fragment.debug;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.BaseFragment;
import de.rentero.mobile.android.R;

public class DebugPagerFragment extends BaseFragment {

    public static final String TAG = DebugPagerFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View viewDebugMain = inflater.inflate(R.layout.fragment_debug_pager, container, false);

        ViewPager  mViewPager = viewDebugMain.findViewById(R.id.rentero_debug_pager);



        DebugPagerAdapter adapter = new DebugPagerAdapter(getActivity(), getChildFragmentManager());
        // PAGE_COUNT - 1 off-screen pages, which is 1 for two pages, keeps every page alive while
        // the user swipes.
        mViewPager.setOffscreenPageLimit(DebugPagerAdapter.PAGE_COUNT - 1);
        mViewPager.setAdapter(adapter);

        return viewDebugMain;
    }

    @Override
    public void onStart() {
        super.onStart();
    }



    @Override
    public void onStop() {
        getNavigationController().hideNavigation();
        super.onStop();
    }



    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

}
