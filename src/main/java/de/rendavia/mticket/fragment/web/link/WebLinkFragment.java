package de.rendavia.mticket.fragment.web.link;

import de.rendavia.mticket.fragment.web.browser.BrowserFragment;

/**
 * Shows the page of a link, e.g. of a server message or a consent text, inside the app.
 */
public class WebLinkFragment extends BrowserFragment {

    public static final String TAG = WebLinkFragment.class.getSimpleName();

    public WebLinkFragment() {
        // required for fragment serialization
    }

    /**
     * Titled with the title of the activity.
     */
    public WebLinkFragment(String url) {
        this(url, null);
    }

    public WebLinkFragment(String url, String title) {
        super(url, null, null, title, false);
    }
}
