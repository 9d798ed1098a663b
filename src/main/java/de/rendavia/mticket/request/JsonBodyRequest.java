package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.mticket.common.GsonHolder;

import java.lang.reflect.Type;
import java.net.URL;

/**
 * A request whose body and answer are JSON.
 *
 * @param <T> the type of the parsed result
 */
public abstract class JsonBodyRequest<T> extends HttpRequest<T> {

    public JsonBodyRequest(Context context, URL url) {
        super(context, url);
    }

    /**
     * @return the response body read as the given type; null for an empty body
     */
    protected final <R> R parseJson(RawResponse response, Type type) {
        return GsonHolder.getGson().fromJson(response.getBody(), type);
    }
}
