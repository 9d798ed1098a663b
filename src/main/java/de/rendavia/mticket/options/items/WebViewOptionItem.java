/*
 * Options entry that normalizes its URL when it is set and, on tap, opens that URL in an in-app
 * WebViewFragment titled with the information headline. The fragment is added on top of the
 * current screen through RenteroActivity's fragment manager.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.common.UrlUtils;
import de.rendavia.mticket.fragment.web.view.WebViewFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.R;

public class WebViewOptionItem extends BaseOptionItemUrl {

    public WebViewOptionItem(final Context context) {

        super(context);
    }

    @Override
    public void setUrl(String url) {

        // Normalizing here means onAction() always works with the normalized form, whatever the
        // caller passed.
        this.url = UrlUtils.normalizeUrl(url);
    }

    @Override
    public void onAction(final BaseOptionFragment baseOptionFragment) {

        // Any host other than RenteroActivity throws, because the fragment manager used below is
        // only reachable there.
        if (!(baseOptionFragment.getActivity() instanceof RenteroActivity)) {

            throw new IllegalStateException("Couldn't perform Action without RenteroActivity");
        }

        final RenteroActivity activity = (RenteroActivity) baseOptionFragment.getActivity();

        String title = activity.getResources().getString(R.string.headline_information);
        final WebViewFragment webviewFragment = new WebViewFragment(url, title);
        // Adds the web view instead of replacing the current fragment, so the options screen stays
        // underneath it.
        activity.getEosFragmentManager().addFragment(webviewFragment, null, true, WebViewFragment.ADD_MODE);
    }
}
