package de.rendavia.mticket.fragment.web.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.DoneUriManager;
import de.rendavia.mticket.common.LogCat;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows a web page inside the app, e.g. a payment provider's page. When the page goes on to the
 * success or cancel URL, or to one of the app's done URIs (see {@link DoneUriManager}), the screen
 * closes and the fragment that opened it (its target) gets the result: RESULT_OK or
 * RESULT_CANCELED, the URI as data and the {@link #EXTRA_EXTRAS} bundle of this fragment's
 * arguments.
 * <p>
 * Instead of success and cancel URL a page may be opened with data to post and extra request
 * headers (a JSON object): a second argument that is not a URL is posted, a third that is a JSON
 * object is sent as headers.
 */
public class BrowserFragment extends BaseFragment {

    public static final String TAG = BrowserFragment.class.getSimpleName();
    public static final String FRAGMENT_TAG = TAG;

    private static final String ARG_URL = BrowserFragment.class.getName() + ".URL";
    private static final String ARG_SECOND = BrowserFragment.class.getName() + ".SECOND";
    private static final String ARG_THIRD = BrowserFragment.class.getName() + ".THIRD";
    private static final String ARG_TITLE = BrowserFragment.class.getName() + ".TITLE";
    private static final String ARG_RETURNS = BrowserFragment.class.getName() + ".RETURNS";

    private WebView webView;
    private boolean finished;

    public BrowserFragment() {
        // required for fragment serialization
    }

    /**
     * @param successUrl the page that ends the visit with success, or data to post
     * @param cancelUrl  the page that ends it cancelled, or extra request headers
     * @param returns    whether the screen closes with a result at those pages; else it only shows
     *                   pages
     */
    public BrowserFragment(String url, String successUrl, String cancelUrl, String title, boolean returns) {
        Bundle args = initArguments();
        args.putString(ARG_URL, url);
        args.putString(ARG_SECOND, successUrl);
        args.putString(ARG_THIRD, cancelUrl);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_RETURNS, returns);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            load();
        }
        return webView;
    }

    private void load() {
        String url = initArguments().getString(ARG_URL);
        if (url == null) {
            return;
        }
        String postData = initArguments().getString(ARG_SECOND);
        if (postData != null && !isUrl(postData)) {
            webView.postUrl(url, postData.getBytes(Charset.forName("UTF-8")));
        } else {
            webView.loadUrl(url, headers());
        }
    }

    private Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        String third = initArguments().getString(ARG_THIRD);
        if (third != null && third.trim().startsWith("{")) {
            try {
                JsonObject object = new JsonParser().parse(third).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    headers.put(entry.getKey(), entry.getValue().getAsString());
                }
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                LogCat.w(TAG, "headers: not a JSON object of texts: " + third);
            }
        }
        return headers;
    }

    private static boolean isUrl(String text) {
        return text.contains("://");
    }

    /**
     * @return true if the URL ends the visit and is not loaded
     */
    final boolean handleUrl(String url) {
        Bundle args = initArguments();
        if (!args.getBoolean(ARG_RETURNS) || url == null) {
            return false;
        }
        String success = args.getString(ARG_SECOND);
        String cancel = args.getString(ARG_THIRD);
        Uri uri = Uri.parse(url);
        if (success != null && isUrl(success) && url.startsWith(success)) {
            finish(uri, Activity.RESULT_OK);
        } else if (cancel != null && isUrl(cancel) && url.startsWith(cancel)) {
            finish(uri, Activity.RESULT_CANCELED);
        } else if (getActivity() != null && getActivity().getPackageName().equals(uri.getScheme())) {
            finish(uri, DoneUriManager.getRequestCode(uri));
        } else {
            return false;
        }
        return true;
    }

    private void finish(Uri uri, int resultCode) {
        if (finished) {
            return;
        }
        finished = true;
        Intent data = new Intent();
        data.setData(uri);
        data.putExtra(EXTRA_EXTRAS, initArguments().getBundle(EXTRA_EXTRAS));
        getEosFragmentManager().popBackStack();
        deliverResult(resultCode, data);
    }

    @Override
    protected void setupNavigation() {
        String title = initArguments().getString(ARG_TITLE);
        if (title != null) {
            getNavigationController().setTitle(title);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
