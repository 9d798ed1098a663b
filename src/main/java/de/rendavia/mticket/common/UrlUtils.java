package de.rendavia.mticket.common;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import de.rendavia.mticket.backend.BackendConfig;

/**
 * URLs of the backend and of the links it hands out. A relative URL, such as a field's
 * "geo_url", is resolved against the current backend's server URL.
 */
public final class UrlUtils {

    private static final String TAG = "UrlUtils";

    private UrlUtils() {
    }

    /**
     * @return the URL resolved against the server URL; an absolute URL, or any URL while the
     * server URL is unset, is returned as it is
     */
    public static String resolveUrl(String url) {
        String base = BackendConfig.getInstance().getServerUrl();
        if (base == null || Uri.parse(url).getScheme() != null) {
            return url;
        }
        return URI.create(base.endsWith("/") ? base : base + "/").resolve(url).toString();
    }

    /**
     * @return the trimmed URL, resolved as by {@link #resolveUrl}; null for null
     */
    public static String normalizeUrl(String url) {
        return url == null ? null : resolveUrl(url.trim());
    }

    public static URL toUrl(String url) throws MalformedURLException {
        return new URL(resolveUrl(url));
    }

    /**
     * @return the values as application/x-www-form-urlencoded text, e.g. "a=1&b=x+y"
     */
    public static String formEncode(Map<String, String> values) {
        StringBuilder encoded = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (encoded.length() > 0) {
                    encoded.append('&');
                }
                encoded.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return encoded.toString();
    }

    public static boolean hasHost(Uri uri, String host) {
        return host != null && host.equalsIgnoreCase(uri.getHost());
    }

    /**
     * @return true if the URI lies on the given backend URL: same scheme, host and port, and a
     * path below its path
     */
    public static boolean matchesBackendUri(Uri uri, String backendUrl) {
        if (backendUrl == null) {
            return false;
        }
        Uri backend = Uri.parse(backendUrl);
        String path = uri.getPath() == null ? "" : uri.getPath();
        return backend.getScheme() != null && backend.getScheme().equalsIgnoreCase(uri.getScheme())
                && hasHost(uri, backend.getHost()) && backend.getPort() == uri.getPort()
                && path.startsWith(backend.getPath() == null ? "" : backend.getPath());
    }

    /**
     * A link's type is its host or one of its path segments, e.g. "voucher" for
     * "https://shop.example/voucher/AB12".
     */
    public static boolean isUriOfType(Uri uri, String type) {
        return type.equals(uri.getHost()) || uri.getPathSegments().contains(type);
    }

    /**
     * @return the last path segment, e.g. "AB12" for "https://shop.example/voucher/AB12"
     */
    public static String extractVoucherCode(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? null : segments.get(segments.size() - 1);
    }

    /**
     * A link is handled once: the caller has already removed it from where it was kept.
     */
    public static void consumeUri(Uri uri) {
        LogCat.i(TAG, "consumed link " + uri);
    }
}
