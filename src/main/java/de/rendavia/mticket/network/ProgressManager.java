package de.rendavia.mticket.network;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import de.rendavia.mticket.backend.BackendConfig;

/**
 * The session the app holds with its backend: the cookies the backend sets. They are kept in
 * the WebView's {@link CookieManager}, so that the requests of the app and the pages it shows
 * share one session.
 */
public final class ProgressManager {

    /**
     * The cookie in which the backend keeps its session id.
     */
    private static final String SESSION_COOKIE = "session_id";

    private static final ProgressManager INSTANCE = new ProgressManager();
    private static final SessionCookieHandler COOKIE_HANDLER = new SessionCookieHandler();

    private ProgressManager() {
    }

    public static ProgressManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the handler that hands the cookies to every {@link java.net.HttpURLConnection}
     * once it is installed with {@link CookieHandler#setDefault}
     */
    public static SessionCookieHandler getCookieHandler() {
        return COOKIE_HANDLER;
    }

    /**
     * @return the session id the current backend has set as cookie, or null if there is none
     */
    public String getSessionId() {
        String url = BackendConfig.getInstance().getServerUrl();
        String cookies = url == null ? null : CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && SESSION_COOKIE.equals(pair[0])) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /**
     * Starts a new session: the cookies of the old one are dropped.
     */
    public void show(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Hands the cookies of {@link CookieManager} to the app's connections and keeps those the
     * responses set.
     */
    public static final class SessionCookieHandler extends CookieHandler {

        @Override
        public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
            String cookies = CookieManager.getInstance().getCookie(uri.toString());
            if (cookies == null || cookies.isEmpty()) {
                return Collections.emptyMap();
            }
            return Collections.singletonMap("Cookie", Collections.singletonList(cookies));
        }

        @Override
        public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
            List<String> cookies = new ArrayList<>();
            for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    cookies.addAll(header.getValue());
                }
            }
            for (String cookie : cookies) {
                CookieManager.getInstance().setCookie(uri.toString(), cookie);
            }
        }

        /**
         * Writes the cookies to storage, so that they outlast the process.
         */
        public void pause() {
            CookieManager.getInstance().flush();
        }
    }
}
