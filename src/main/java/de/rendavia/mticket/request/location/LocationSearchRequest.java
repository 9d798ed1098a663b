package de.rendavia.mticket.request.location;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.UrlUtils;
import de.rendavia.mticket.model.location.LocationItem;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SessionOrAnonymousRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Asks for the locations whose names match the typed text, at the URL a location field names
 * ("autocomplete_url").
 */
public class LocationSearchRequest extends SessionOrAnonymousRequest<List<LocationItem>> {

    private LocationSearchRequest(Context context, URL url, String query) {
        super(context, url, body(query));
    }

    private static String body(String query) {
        JsonObject body = new JsonObject();
        body.addProperty("query", query);
        return body.toString();
    }

    /**
     * @param url the URL, absolute or relative to the server URL
     */
    public static LocationSearchRequest create(Context context, String url, String query) throws MalformedURLException {
        return new LocationSearchRequest(context, UrlUtils.toUrl(url), query);
    }

    @Override
    protected List<LocationItem> parseResult(RawResponse response) {
        return parseJson(response, LocationItem.LIST_TYPE);
    }
}
