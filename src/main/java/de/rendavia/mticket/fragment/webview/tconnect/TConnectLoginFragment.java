package de.rendavia.mticket.fragment.webview.tconnect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.model.tconnect.TConnectEntry;

/**
 * The web login of a T-Connect server. The page starts at the server's auth URI; when it reaches
 * the done URI, the code or the error in its query goes back to the target fragment: the server
 * id under {@link #EXTRA_USERNAME} with the code under {@link #EXTRA_TOKEN}, or the server's label
 * and the error text under {@link #EXTRA_ERROR_TITLE} and {@link #EXTRA_ERROR_MESSAGE}.
 */
public class TConnectLoginFragment extends BaseFragment {

    public static final String EXTRA_USERNAME = TConnectLoginFragment.class.getName() + ".USERNAME";

    public static final String EXTRA_TOKEN = TConnectLoginFragment.class.getName() + ".TOKEN";

    public static final String EXTRA_ERROR_TITLE = TConnectLoginFragment.class.getName() + ".ERROR_TITLE";

    public static final String EXTRA_ERROR_MESSAGE = TConnectLoginFragment.class.getName() + ".ERROR_MESSAGE";

    private static final String ARG_ENTRY = TConnectLoginFragment.class.getName() + ".ENTRY";

    private static final String ARG_HEADLINE = TConnectLoginFragment.class.getName() + ".HEADLINE";

    public TConnectLoginFragment() {
    }

    public TConnectLoginFragment(TConnectEntry entry, String headline) {
        initArguments().putParcelable(ARG_ENTRY, entry);
        initArguments().putString(ARG_HEADLINE, headline);
    }

    private TConnectEntry getEntry() {
        return getArguments().getParcelable(ARG_ENTRY);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onUrl(url);
            }
        });
        webView.loadUrl(getEntry().getAuthUri());
        return webView;
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setTitle(getArguments().getString(ARG_HEADLINE));
    }

    /**
     * @return true when the login has ended at the done URI
     */
    final boolean onUrl(String url) {
        final TConnectEntry entry = getEntry();
        if (entry.getDoneUri() == null || !url.startsWith(entry.getDoneUri())) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        final Intent data = new Intent();
        final String code = uri.getQueryParameter(entry.getRequestCodeParam());
        if (code != null) {
            data.putExtra(EXTRA_USERNAME, entry.getServerId());
            data.putExtra(EXTRA_TOKEN, code);
        } else {
            final String description = uri.getQueryParameter(entry.getRequestErrorDescParam());
            data.putExtra(EXTRA_ERROR_TITLE, entry.getLabel());
            data.putExtra(EXTRA_ERROR_MESSAGE,
                    description != null ? description : uri.getQueryParameter(entry.getRequestErrorParam()));
        }
        getEosFragmentManager().goBack();
        deliverResult(Activity.RESULT_OK, data);
        return true;
    }
}
