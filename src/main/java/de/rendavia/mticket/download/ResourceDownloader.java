package de.rendavia.mticket.download;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import de.rendavia.mticket.common.LogCat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Loads images given by URL, e.g. the logos of payment methods, and keeps them for the app's run.
 * An image not loaded yet is fetched in the background; the listeners hear when it has come.
 */
public final class ResourceDownloader {

    private static final String TAG = ResourceDownloader.class.getSimpleName();
    private static final ResourceDownloader INSTANCE = new ResourceDownloader();

    /**
     * Hears that an image has been loaded, so that what shows images is drawn again.
     */
    public interface Listener {
        void refreshCategories();
    }

    private final Map<String, Drawable> drawables = new HashMap<>();
    private final Set<String> loading = new HashSet<>();
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    private ResourceDownloader() {
    }

    public static ResourceDownloader getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Call on the main thread.
     *
     * @return the image of the URL, or null while it is loaded or if it could not be loaded
     */
    public Drawable getDrawable(final String url) {
        if (drawables.containsKey(url) || !loading.add(url)) {
            return drawables.get(url);
        }
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        return Drawable.createFromStream(in, url);
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    LogCat.w(TAG, "getDrawable: " + url + ": " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                loading.remove(url);
                drawables.put(url, drawable);
                if (drawable != null) {
                    for (Listener listener : listeners) {
                        listener.refreshCategories();
                    }
                }
            }
        }.execute();
        return null;
    }
}
