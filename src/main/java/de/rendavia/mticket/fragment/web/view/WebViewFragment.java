package de.rendavia.mticket.fragment.web.view;

import de.rendavia.mticket.fragment.web.browser.BrowserFragment;

/**
 * Shows the page of an option of the information screen inside the app, added on top of that
 * screen.
 */
public class WebViewFragment extends BrowserFragment {

    /**
     * The tag under which the page is added over the information screen.
     */
    public static final String ADD_MODE = WebViewFragment.class.getSimpleName();

    public WebViewFragment() {
        // required for fragment serialization
    }

    public WebViewFragment(String url, String title) {
        super(url, null, null, title, false);
    }
}
